package kr.privavik.driver;

public final class R {

  private R() {}

  public static final class drawable {
    public static int lkrc = 2130968588;
    public static int lkrc_collection = 2130968589;
    public static int lkrc_land = 2130968590;
    public static int lkrc_logo = 2130968591;
    public static int lkrc_road = 2130968592;
    public static int lkrc_symbol = 2130968593;
    public static int lkrc_truck = 2130968594;

    private drawable() {}
  }

  public static final class xml {
    public static int network = 2131427328;

    private xml() {}
  }
}
