package kr.privavik.driver;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "kr.privavik.driver.direct";
  public static final String BUILD_TYPE = "direct";
  public static final int VERSION_CODE = 54;
  public static final String VERSION_NAME = "0.1.53";
}
