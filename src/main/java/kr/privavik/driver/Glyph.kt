/*
 * Each constant carries one SVG path string for an icon, and the icon is drawn by rendering that
 * string. A single string can hold several shapes, because each `M` command starts a new subpath.
 * Home, for example, draws four 7×7 squares whose corners are at 3 and 14.
 */
package kr.privavik.driver

// 아이콘별 SVG 경로 데이터
enum class Glyph(val path: String) {
    Home("M3 3h7v7H3z M14 3h7v7h-7z M3 14h7v7H3z M14 14h7v7h-7z"),
    Truck("M2 17V5h12v12H8m-6 0h2m10-9h4l4 5v4h-2m-6 0h2 M8 17a2 2 0 1 1-4 0 2 2 0 0 1 4 0m12 0a2 2 0 1 1-4 0 2 2 0 0 1 4 0"),
    Call("M5 3h3l2 5-2.5 2.5a15 15 0 0 0 6 6L16 14l5 2v3q0 2-2 2C11 21 3 13 3 5q0-2 2-2z"),
    Phone("M7 2h10q2 0 2 2v16q0 2-2 2H7q-2 0-2-2V4q0-2 2-2z M11 18h2"),
    Exit("M10 3H5Q3 3 3 5v14q0 2 2 2h5 M9 12h12m-4-4 4 4-4 4"),
    Plus("M12 5v14M5 12h14"),
    Refresh("M20 11a8 8 0 1 0-1 5m1-12v7h-7"),
    Check("M21 12a9 9 0 1 1-9-9q3 0 5 1.5 M8 11l4 4 9-10"),
    Clock("M21 12a9 9 0 1 1-18 0 9 9 0 1 1 18 0M12 7v5l3 2"),
    Box("M3 7l9-5 9 5v10l-9 5-9-5z M3 7l9 5 9-5M12 12v10 M7.5 4.5l9 5"),
    Search("M17 10a7 7 0 1 1-14 0 7 7 0 1 1 14 0 M15 15l6 6"),
    Arrow("M5 12h14m-6-6 6 6-6 6"),
    Calendar("M5 5h14q2 0 2 2v12q0 2-2 2H5q-2 0-2-2V7q0-2 2-2zM7 3v4m10-4v4M3 10h18"),
    Pin("M19 10q0 4-7 12-7-8-7-12a7 7 0 1 1 14 0M14.5 10a2.5 2.5 0 1 1-5 0 2.5 2.5 0 1 1 5 0"),
    Account("M8 7a4 4 0 1 0 8 0a4 4 0 1 0-8 0 M4 21v-2a8 6 0 0 1 16 0v2"),
    /**
     * Both quadratic curves place their control points at y −3 and y 27, so the eye outline bulges
     * above and below the centre line. A circle of radius 3 is drawn inside it.
     */
    Eye("M2 12Q12 -3 22 12Q12 27 2 12ZM15 12a3 3 0 1 1-6 0a3 3 0 1 1 6 0"),
    /**
     * The first subpath, from 3,3 to 21,21, is the slash across the partial eye outline.
     */
    EyeOff("M3 3L21 21M4 9L2 12Q8 21 15 18M8 6Q16 3 22 12L20 15"),
    Lock("M5 10H19V21H5ZM8 10V7A4 4 0 1 1 16 7V10M12 14V17"),
    Sign("M4 17L16 5L20 9L8 21H4V17ZM13 8L17 12M13 20H21"),
    Undo("M4 4V10H10M4 10A9 9 0 1 1 5 17"),
    Minus("M5 12H19"),
    FoldUp("M6 15l6-6 6 6"),
    FoldDown("M6 9l6 6 6-6"),
    Back("M14 5L7 12L14 19"),
}
