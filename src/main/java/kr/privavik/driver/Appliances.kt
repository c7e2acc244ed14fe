/*
 * Holds a catalogue of appliance entries keyed by product id, each with a display name, a category
 * and an icon outline in SVG path syntax on a 24-unit grid, plus a category filter list and extra
 * search keywords per id. Products connect to these tables only through their id: tileName swaps
 * in a shorter label for a few ids, matchesSearch checks a query against the id, the product's own
 * name, that label and the keywords, and ProductIcon finds the outline by id, parses it once and
 * strokes it scaled to its canvas. The Product type itself supplies id and name.
 */
package kr.privavik.driver

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.vector.PathParser

// 분류 필터 목록
val categories: List<String> = listOf(
    "전체",
    "특정(가)", "특정(나)", "일반(가)", "일반(나)", "일반(다)", "일반(라)", "태양광패널", "선택"
)

// 제품 ID → 이름, 분류, 24x24 기준 아이콘 경로
val appliances: Map<String, Appliance> = mapOf(
    "A3" to Appliance(
        "정수기", "특정(가)", "M5 2H19V22H5ZM5 7H19M10 7V10H14M12 10V12M9 15H15L14 19H10Z"
    ),
    "A4" to Appliance(
        "제습기", "특정(가)", "M5 3H19V21H5ZM8 6H16M8 9H16M12 12Q6 18 12 18Q18 18 12 12Z"
    ),
    "D14" to Appliance(
        "의류건조기", "특정(가)",
        "M4 2H20V22H4ZM4 7H20M7 4.5H9M16 4.5H17M7 14A5 5 0 1 0 17 14A5 5 0 1 0 7 14M9 14Q10 12 12 14T15 14"
    ),
    "A5" to Appliance(
        "노트북", "일반(가)",
        "M4 16V5Q4 4 5 4H19Q20 4 20 5V16M4 16H20L22 19Q22 20 21 20H3Q2 20 2 19ZM10 17H14"
    ),
    "A6" to Appliance("LCD모니터", "일반(가)",
        "M2 5Q2 4 3 4H21Q22 4 22 5V16Q22 17 21 17H3Q2 17 2 16ZM12 17V21M7 21H17M6 10L9 7M10 11L12 9"
    ),
    "A7" to Appliance(
        "네비게이션", "일반(가)",
        "M3 3H21V19H3ZM7 15L12 6L17 15L12 13ZM9 22H15"
    ),
    "A8" to Appliance(
        "TV(LCD)", "일반(가)",
        "M2 5H22V18H2ZM8 18L5 21M16 18L19 21M9 2L12 5L15 2"
    ),
    "A9" to Appliance(
        "전기안마기", "특정(나)",
        "M6 16L3 7Q2 4 5 3Q8 2 9 6L11 12H16Q20 12 21 16L22 18L19 20L16 16H6ZM9 16L7 21H16L14 16M13 9Q16 7 13 5M17 9Q20 6 17 3"
    ),
    "A10" to Appliance(
        "런닝머신기", "특정(나)",
        "M4 16L19 14Q22 14 22 17Q22 19 20 19L5 21Q2 21 2 18Q2 16 4 16ZM17 14L15 7H10M15 7L17 3H21L19 7ZM10 7L7 10"
    ),
    "A11" to Appliance(
        "PC본체", "일반(다)",
        "M6 2H18V22H6ZM9 6H15M9 9H15M11 17A1 1 0 1 0 13 17A1 1 0 1 0 11 17"
    ),
    "A12" to Appliance(
        "자판기(컴)", "일반(다)",
        "M2 7Q2 6 3 6H21Q22 6 22 7V18H2ZM5 9H5.5M9 9H9.5M13 9H13.5M17 9H18M5 12H6M10 12H10.5M14 12H14.5M18 12H19M8 15H16"
    ),
    "A13" to Appliance(
        "복사기", "일반(다)",
        "M5 7H19L21 10V21H4V10ZM5 7L7 3H17L19 7M4 11H21M8 11V14H17V11M4 17H21M10 19H15M15 9H17"
    ),
    "A14" to Appliance(
        "레프린터", "일반(다)",
        "M6 8V3H18V8M6 17H3V8H21V17H18M6 13H18V21H6ZM9 17H15M17 10.5H18"
    ),
    "A15" to Appliance(
        "잉프린터", "일반(다)",
        "M3 11H21V18H18M6 18H3V11M7 11V6H11M6 15H18V22H6ZM9 18H14M16 2C15 4 13 5 13 7A3 3 0 0 0 19 7C19 5 17 4 16 2Z"
    ),
    "A16" to Appliance(
        "팩스", "일반(다)",
        "M9 9V3H19V9M12 6H16M3 8Q2 14 3 20H7V16H6V12H7V8ZM7 10H21V20H7M10 13H18M11 16H11.5M14 16H14.5M17 16H17.5"
    ),
    "A17" to Appliance(
        "빔프로젝트", "일반(다)",
        "M2 8H22V18H2ZM12 13A3 3 0 1 0 18 13A3 3 0 1 0 12 13M5 12H8M5 18V20M19 18V20"
    ),
    "A18" to Appliance(
        "스캐너", "일반(다)",
        "M3 16H21V20H3ZM3 16L6 10H18L21 16M6 10L4 4H18L19 7M8 13H16M17 18H18"
    ),
    "A19" to Appliance(
        "공유기", "일반(다)",
        "M3 14H21V20H3ZM5 14V6M19 14V6M8 17H9M12 17H13M9 9Q12 6 15 9M7 6Q12 1 17 6"
    ),
    "A20" to Appliance(
        "전기오븐", "일반(라)",
        "M3 3H21V21H3ZM3 8H21M7 5.5H8M12 5.5H13M6 11H18V18H6ZM9 14H15"
    ),
    "A21" to Appliance(
        "전자레인지", "일반(라)",
        "M2 5H22V19H2ZM17 5V19M5 10Q7 8 9 10T14 10M5 14Q7 12 9 14T14 14M19.5 9V9.5M19.5 13V14"
    ),
    "A22" to Appliance(
        "음식처리기", "일반(라)",
        "M4 7H20L18 21H6ZM3 7L5 4H19L21 7M10 4V2H14V4M15 10Q8 10 9 15Q15 18 15 10ZM9 17L12 14"
    ),
    "A23" to Appliance(
        "식기건조기", "일반(라)",
        "M3 6H21V20H3ZM3 10H21M6 17H18M7 13L9 17M11 13L13 17M15 13L17 17M8 3V4M12 2V4M16 3V4"
    ),
    "A24" to Appliance(
        "전기비데", "일반(라)",
        "M5 5Q12 2 19 5V12Q19 21 12 21Q5 21 5 12ZM5 8H19M9 12C9 19 15 19 15 12ZM19 10H22V15H19"
    ),
    "A25" to Appliance(
        "공기청정기", "일반(라)",
        "M7 3H17Q20 3 20 6V21H4V6Q4 3 7 3ZM8 6H16M7 11H13Q17 11 15 9M7 14H16Q19 14 17 17M7 17H11"
    ),
    "A26" to Appliance(
        "전기히터", "일반(라)",
        "M3 5H21V18H3ZM6 18L5 21M18 18L19 21M8 8Q6 10 8 12Q10 14 8 15M12 8Q10 10 12 12Q14 14 12 15M16 8Q14 10 16 12Q18 14 16 15"
    ),
    "A27" to Appliance(
        "오디오(일체)", "일반(라)",
        "M2 7H22V19H2ZM7 7V4H17V7M4 14A2 2 0 1 0 8 14A2 2 0 1 0 4 14M16 14A2 2 0 1 0 20 14A2 2 0 1 0 16 14M10 10H14V14H10Z"
    ),
    "A28" to Appliance(
        "오디오(본체)", "일반(라)",
        "M3 5H21V19H3ZM3 12H21M6 9H14M7 15.5H10M15 15.5A1.5 1.5 0 1 0 18 15.5A1.5 1.5 0 1 0 15 15.5"
    ),
    "E3" to Appliance(
        "스피커", "일반(라)",
        "M5 2H19V22H5ZM8 15A4 4 0 1 0 16 15A4 4 0 1 0 8 15M11 6A1 1 0 1 0 13 6A1 1 0 1 0 11 6"
    ),
    "E4" to Appliance(
        "전기밥솥", "일반(라)",
        "M3 10Q3 5 12 5Q21 5 21 10V16Q21 20 17 20H7Q3 20 3 16ZM3 11H21M9 14H15V17H9ZM10 3H14"
    ),
    "E5" to Appliance(
        "연수기", "일반(라)",
        "M3 5H12V20H3ZM3 9H12M7.5 12Q3 17 7.5 17Q12 17 7.5 12ZM15 10Q18 6 21 10V20H15ZM18 8V4H10V5M12 13H15"
    ),
    "E6" to Appliance(
        "가습기", "일반(라)",
        "M5 18Q5 12 10 9H14Q19 12 19 18V21H5ZM5 17H19M9 6Q7 4 9 2M14 6Q12 4 14 2"
    ),
    "E7" to Appliance(
        "다리미", "일반(라)",
        "M2 18Q4 10 16 10H20L22 18ZM8 10V6H17L20 10M7 15H8M12 15H13"
    ),
    "E8" to Appliance(
        "선풍기", "일반(라)",
        "M4 10A8 8 0 1 0 20 10A8 8 0 1 0 4 10M12 10Q6 2 14 5ZM12 10Q22 9 16 14ZM12 10Q8 19 7 11ZM12 18V22M8 22H16"
    ),
    "E9" to Appliance(
        "믹서기", "일반(라)",
        "M5 5H17L15 15H7ZM17 7H21V11L16 13M4 5H18M9 2H13M7 15L5 21H17L15 15M9 10L11 12L13 10M10 18H12"
    ),
    "E10" to Appliance(
        "청소기", "일반(라)",
        "M3 17Q3 11 9 12L13 15V20H3ZM6 19A2 2 0 1 0 10 19A2 2 0 1 0 6 19M6 12V8Q6 2 12 3Q15 3 16 7L20 18M16 20L22 18M14 5L16 4"
    ),
    "E11" to Appliance(
        "비디오", "일반(라)",
        "M2 6H22V18H2ZM5 9H15V14H5ZM8 11.5H8.5M12 11.5H12.5M18 10L20 12L18 14ZM5 16H14"
    ),
    "E12" to Appliance(
        "토스트기", "일반(라)",
        "M4 18V10Q4 7 7 7H17Q20 7 20 10V18ZM7 7Q5 2 12 3Q19 2 17 7M20 13H22M6 21H18"
    ),
    "E13" to Appliance(
        "전기주전자", "일반(라)",
        "M8 6H16L18 17Q18 20 15 20H7L5 10L2 7H8ZM16 8Q24 8 18 15M9 3H15M11 10V15"
    ),
    "E14" to Appliance(
        "전기온수기", "일반(라)",
        "M5 4Q12 1 19 4V18H5ZM9 18V22M15 18V22M10 10A2 2 0 1 0 14 10A2 2 0 1 0 10 10"
    ),
    "E15" to Appliance(
        "전기프라이팬", "일반(라)",
        "M2 11H16L14 17H4ZM16 11L22 7M6 8Q4 6 6 4M10 8Q8 6 10 4M5 20H13"
    ),
    "E16" to Appliance(
        "드라이기", "일반(라)",
        "M3 6L14 4Q22 4 21 9Q21 14 14 13L3 11ZM10 12L12 21H16L14 13M17 7V10"
    ),
    "E17" to Appliance(
        "감시카메라", "일반(라)",
        "M3 5L20 3L21 11L8 15ZM7 12L3 14L1 9L4 8M14 14L16 19H22M22 16V22"
    ),
    "E18" to Appliance(
        "식품건조기", "일반(라)",
        "M4 8H20V20H4ZM4 12H20M4 16H20M9 18H15M7 5Q5 4 7 2M12 5Q10 4 12 2M17 5Q15 4 17 2"
    ),
    "E19" to Appliance(
        "안마기(휴대)", "특정(나)",
        "M9 6Q9 4 11 4H19Q21 4 21 6V10Q21 12 19 12H11Q9 12 9 10ZM6 8H9M2 8A2 3 0 1 0 6 8A2 3 0 1 0 2 8M13 12L11 21H16L18 12M17 8H18"
    ),
    "E20" to Appliance(
        "족욕기", "일반(라)",
        "M2 11H22L19 20H5ZM6 15Q8 13 10 15T14 15T18 15M8 8Q6 6 8 3M15 8Q13 6 15 3"
    ),
    "E21" to Appliance(
        "재봉틀", "일반(라)",
        "M3 6H18Q21 6 21 10V20H3V17H15V11H8V13H4ZM6 13V16M12 6V3M17 9H18"
    ),
    "E22" to Appliance(
        "영상게임기", "일반(라)",
        "M5 7Q12 9 19 7Q22 7 22 17Q22 21 16 15H8Q2 21 2 17Q2 7 5 7ZM6 12H10M8 10V14M16 12H16.5M18 10H18.5"
    ),
    "E23" to Appliance(
        "제빵기", "일반(라)",
        "M4 10Q4 6 7 6V5C7 1 17 1 17 5V6Q20 6 20 10V21H4ZM4 10H20M7 6V10M17 6V10M8 13H16V17H8ZM9 19H10M14 19H15"
    ),
    "E24" to Appliance(
        "튀김기", "일반(라)",
        "M3 10H21L19 21H5ZM6 10L5 6H16L21 3M8 6V3M12 6V2M7 14H17M8 17H16M10 14V17M14 14V17"
    ),
    "E25" to Appliance(
        "커피메이트", "일반(라)",
        "M5 3H19V9H9V18H19V21H5ZM13 9V11M11 13H17V17H11ZM17 13H20V15H17"
    ),
    "E26" to Appliance(
        "약탕기", "일반(라)",
        "M7 7H17Q24 20 12 19Q0 20 7 7ZM7 7H3L5 12M18 9Q24 8 20 14M8 4H16M12 2V4M6 22H18"
    ),
    "E27" to Appliance(
        "탈수기", "일반(라)",
        "M5 3H19L18 21H6ZM5 8H19M9 5.5H15M9 14A3 3 0 1 1 12 17M9 11V14H12"
    ),
    "E28" to Appliance(
        "전기레인지", "일반(라)",
        "M3 3H21V21H3ZM5.5 10A3.5 3.5 0 1 0 12.5 10A3.5 3.5 0 1 0 5.5 10M14 13A2.5 2.5 0 1 0 19 13A2.5 2.5 0 1 0 14 13M7 18H8M11 18H12M15 18H16"
    ),
    "E29" to Appliance(
        "전기장판", "일반(라)",
        "M3 4H18V20H3ZM6 8H15V11H6V14H15V17M18 12H21V7M20 4H22V7H20Z"
    ),
    "N03" to Appliance(
        "기본형냉장고", "특정(가)", "M5 2H19V22H5ZM5 9H19M8 5V7M8 12V16"
    ),
    "N04" to Appliance(
        "김치,와인냉장고", "특정(가)", "M3 5H21V20H3ZM3 9H21M12 9V20M8 12H10M14 12H16"
    ),
    "N05" to Appliance(
        "화장품냉장고", "특정(가)", "M6 4H18V21H6ZM6 8H18M9 12V15M10 2H14"
    ),
    "N06" to Appliance(
        "에어컨디셔너(실내기)", "특정(가)", "M2 4H22V13H2ZM4 13L6 10H18L20 13M6 16V19M12 16V21M18 16V19"
    ),
    "N07" to Appliance(
        "에어컨디셔너(실외기)", "특정(가)",
        "M2 5H22V19H2ZM5 19V21M19 19V21M17 5V19M19 9H20M5 12A5 5 0 1 0 15 12A5 5 0 1 0 5 12M10 12L8 10M10 12L13 11M10 12V15"
    ),
    "N08" to Appliance(
        "자동판매기(온도교환기능)", "특정(가)",
        "M5 2H19V22H5ZM8 5H16V12H8ZM8 16H16V19H8ZM12 5V12M8 8H16"
    ),
    "N11" to Appliance(
        "온도교환기기(대형)", "특정(가)", "M3 3H21V21H3ZM7 7H17V17H7ZM12 7V17M7 12H17M4 19H20"
    ),
    "N12" to Appliance(
        "온도교환기기(중소형)", "특정(가)", "M4 6H20V18H4ZM7 9H17M7 12H17M7 15H17M9 18V20M15 18V20"
    ),
    "N13" to Appliance(
        "의류케어기기", "특정(가)",
        "M5 2H19V22H5ZM12 2V22M15 9V14M8 6H9M8 9H9"
    ),
    "N15" to Appliance(
        "기본형세탁기", "특정(나)",
        "M4 3H20V21H4ZM4 8H20M7 5.5H9M15 5.5H17M7 11H17V18H7Z"
    ),
    "N16" to Appliance(
        "드럼형세탁기", "특정(나)",
        "M4 2H20V22H4ZM4 7H20M7 4.5H10M16 4.5H17M7 14A5 5 0 1 0 17 14A5 5 0 1 0 7 14M9 14Q12 17 15 14"
    ),
    "N17" to Appliance(
        "경량세탁기(3.5kg 이하)", "특정(나)",
        "M6 5H18V21H6ZM6 9H18M10 7H14M9 12H15V17H9ZM8 3H16"
    ),
    "N21" to Appliance(
        "텔레비전(CRT)", "일반(가)", "M2 7H22V20H2ZM5 10H15V17H5ZM18 11H19M18 15H19M8 3L12 7L16 3"
    ),
    "N23" to Appliance(
        "주방(욕실)용 텔레비전", "일반(가)",
        "M3 6H21V18H3ZM5 8H19V15H5ZM9 18V21M15 18V21M11 16.5H13"
    ),
    "N25" to Appliance(
        "모니터(CRT)", "일반(가)",
        "M3 3H21V17H3ZM6 6H18V13H6ZM9 17V21M15 17V21M6 21H18M16 15H18"
    ),
    "N28" to Appliance(
        "디스플레이기기(대형)", "일반(가)",
        "M2 4H22V18H2ZM5 7H19V15H5ZM8 21H16M12 18V21M8 13L12 9M13 13L15 11"
    ),
    "N29" to Appliance(
        "디스플레이기기(중소형)", "일반(가)",
        "M4 4H20V19H4ZM7 7H17V15H7ZM11 17H13"
    ),
    "N30" to Appliance(
        "이동전화단말기(본체)", "일반(나)",
        "M6 2H18V22H6ZM10 5H14M11 19H13"
    ),
    "N31" to Appliance(
        "이동전화단말기(전지)", "일반(나)",
        "M6 5H18V22H6ZM10 2H14V5H10ZM12 9V15M9 12H15M9 18H15"
    ),
    "N32" to Appliance(
        "이동전화단말기(충전기)", "일반(나)",
        "M7 7H17V15Q17 18 14 18H10Q7 18 7 15ZM9 3V7M15 3V7M12 18V22M11 11H13"
    ),
    "N33" to Appliance(
        "이동전화단말기(본체+배터리)", "일반(나)",
        "M5 2H19V22H5ZM11 19H13M9 8H15V16H9ZM11 6H13M10 13H14"
    ),
    "N43" to Appliance(
        "통신·사무기기(대형)", "일반(다)",
        "M3 2H21V22H3ZM3 9H21M3 15H21M6 6H8M6 12H8M6 18H8M15 6H18M15 12H18M15 18H18"
    ),
    "N44" to Appliance(
        "통신·사무기기(중소형)", "일반(다)",
        "M2 6H22V18H2ZM6 10H9M6 14H9M14 10H18V14H14ZM5 18V20M19 18V20"
    ),
    "N48" to Appliance(
        "오디오(차량용)", "일반(라)",
        "M2 6H22V18H2ZM5 12A3 3 0 1 0 11 12A3 3 0 1 0 5 12M14 10H19M14 14H16M18 14H19"
    ),
    "N76" to Appliance(
        "커피메이커(가정용 외)", "일반(라)",
        "M3 3H21V10H3ZM5 10V21H19V10M9 10V13M15 10V13M8 15H16L15 19H9ZM6 6H8M12 6H18"
    ),
    "N80" to Appliance(
        "자동판매기(온도교환기능 외)", "일반(라)",
        "M4 2H20V22H4ZM7 5H14V14H7ZM7 9H14M17 7V9M8 17H16V19H8Z"
    ),
    "N81" to Appliance(
        "전기자전거", "일반(라)",
        "M2 16A4 4 0 1 0 10 16A4 4 0 1 0 2 16M14 16A4 4 0 1 0 22 16A4 4 0 1 0 14 16M6 16L10 9H16L18 16M10 9L8 6H6M16 9L15 5H19M12 12L10 15H13L11 19"
    ),
    "N82" to Appliance(
        "전동킥보드", "일반(라)",
        "M3 18A2 2 0 1 0 7 18A2 2 0 1 0 3 18M17 18A2 2 0 1 0 21 18A2 2 0 1 0 17 18M7 18H14L18 13M19 18L16 4H12M12 4H19"
    ),
    "N83" to Appliance(
        "전동킥보드 외", "일반(라)",
        "M3 16A3 3 0 1 0 9 16A3 3 0 1 0 3 16M15 16A3 3 0 1 0 21 16A3 3 0 1 0 15 16M6 16H18M12 16V5M8 5H16"
    ),
    "N84" to Appliance(
        "중대형 드론",
        "일반(라)",
        "M7 10H17V14H7ZM7 10L4 6M17 10L20 6M7 14L4 18M17 14L20 18M1 6H7M17 6H23M1 18H7M17 18H23M10 14V17H14V14"
    ),
    "N85" to Appliance(
        "소형 드론",
        "일반(라)",
        "M6 9H18V15H6ZM2 6H10M14 6H22M6 6V9M18 6V9M8 15L6 19M16 15L18 19M11 12H13"
    ),
    "N87" to Appliance(
        "에너지저장장치", "일반(라)",
        "M3 3H21V21H3ZM15 3V21M10 7L6 13H10L8 17L13 11H9ZM17 7H19M17 11H19M17 15H19"
    ),
    "N88" to Appliance(
        "LFP 전지", "일반(라)",
        "M3 7H21V20H3ZM6 7V4H9V7M15 7V4H18V7M6 12H10M8 10V14M14 12H18M6 17H18"
    ),
    "N89" to Appliance(
        "리튬 전지(2차)", "일반(라)",
        "M2 7H20V17H2ZM20 10H22V14H20M12 9L8 13H12L10 15"
    ),
    "N90" to Appliance(
        "안내로봇(서빙로봇 포함)", "일반(라)",
        "M5 5H19V13H5ZM8 13L6 20H18L16 13M9 9H10M14 9H15M12 5V2M5 16H2M19 16H22M8 20V22M16 20V22"
    ),
    "N91" to Appliance(
        "전동완구(자동차, 기차 등)", "일반(라)",
        "M3 11L7 6H17L21 11V17H3ZM3 11H21M12 6V11M6 17V20H9V17M15 17V20H18V17M6 14H8M16 14H18"
    ),
    "N92" to Appliance(
        "전자 악기류", "일반(라)",
        "M2 5H22V19H2ZM7 5V19M12 5V19M17 5V19M6 5V12H8V5M16 5V12H18V5"
    ),
    "N93" to Appliance(
        "태양광패널", "태양광패널",
        "M5 4H19L22 16H2ZM12 16V21M7 21H17M4 10H20M10 4L8 16M14 4L16 16"
    ),
)

// 검색에만 쓰는 추가 키워드
private val searchAliases: Map<String, String> = mapOf(
    "N04" to "김치냉장고 와인냉장고", "N06" to "에어컨실내기", "N07" to "에어컨실외기",
    "N08" to "자판기", "A3" to "전기정수기", "A4" to "제습기", "D14" to "의류건조기",
    "A10" to "러닝머신 런닝머신", "A9" to "전기안마기(안마의자) 안마의자",
    "E19" to "전기안마기(안마의자 외)",
    "N21" to "브라운관 TV", "A8" to "텔레비전(LCD,PDP 등)",
    "N23" to "주방TV 욕실TV", "A5" to "노트북", "N25" to "브라운관",
    "A6" to "모니터(LCD 등)", "A7" to "내비게이션 내비게이션",
    "N30" to "휴대폰 핸드폰 스마트폰", "N31" to "휴대폰 핸드폰 스마트폰",
    "N32" to "휴대폰 핸드폰 스마트폰", "N33" to "휴대폰 핸드폰 스마트폰",
    "A14" to "레이저 프린터", "A15" to "비레이저 프린터 잉크젯",
    "A13" to "복사기", "A16" to "팩시밀리", "A12" to "컴퓨터(자판 등) 키보드 컴퓨터자판", "A11" to "컴퓨터(본체)",
    "A18" to "스캐너", "A17" to "빔프로젝터 빔프로젝터", "A19" to "유·무선공유기",
    "A27" to "오디오(일체형)", "A28" to "오디오(본체)",
    "E3" to "오디오(스피커)", "A20" to "전기오븐",
    "A21" to "전자레인지", "A22" to "음식물처리기",
    "A23" to "식기건조기,세척기", "A24" to "전기비데", "A25" to "공기청정기",
    "A26" to "전기히터", "E4" to "전기밥솥", "E5" to "연수(단물)기",
    "E6" to "가습기", "E7" to "전기다리미", "E8" to "선풍기", "E9" to "믹서(주서포함)",
    "E10" to "청소기", "E11" to "비디오플레이어", "E12" to "토스트기",
    "E13" to "전기주전자", "E14" to "전기온수기", "E15" to "전기프라이팬",
    "E16" to "헤어드라이어", "E17" to "감시카메라", "E18" to "식품건조기",
    "E20" to "족욕기", "E21" to "재봉틀", "E22" to "영상게임기",
    "E23" to "제빵기", "E24" to "튀김기", "E25" to "커피메이커(가정용) 커피메이트", "E26" to "약탕기", "E27" to "탈수기",
    "N80" to "자판기",
    "E28" to "전기레인지", "N87" to "ESS", "N89" to "리튬전지",
    "N93" to "태양광 패널", "E29" to "난 전기매트",
)

/** 타일에 표시할 이름. 일부 제품은 짧은 이름을 쓰고, 나머지는 제품명 그대로. */
val Product.tileName: String
    get() = when (id) {
        "N30" -> "휴대전화 본체"
        "N31" -> "휴대전화 전지"
        "N32" -> "휴대전화 충전기"
        "N33" -> "휴대전화 본체+전지"
        "E25" -> "커피메이커(가정용)"
        "A12" -> "컴퓨터 자판"
        "A10" -> "러닝머신"
        "A9" -> "안마의자"
        else -> name
    }

/**
 * An empty term matches every product; otherwise the term matches if it equals the id in any
 * letter case, or if it occurs, ignoring case, inside the name, tileName or alias once spaces are
 * removed from those values. For example, "김치냉장고" finds N04 only through its alias, because the
 * name "김치,와인냉장고" does not contain it, and "휴대폰" finds N30 to N33 through their shared alias.
 * Spaces are removed only from the product values and never from the term, so a term that contains
 * a space can match only through the id comparison. An id with no alias entry is matched only on
 * its id, name and tileName.
 */
fun Product.matchesSearch(term: String): Boolean =
    term.isEmpty() || id.equals(term, ignoreCase = true) || listOf(name, tileName, searchAliases[id].orEmpty()).any { value -> value.replace(" ", "").contains(term, ignoreCase = true) }

// 24x24 기준 아이콘 경로를 캔버스 크기에 맞춰 선으로 그림
@Composable
fun ProductIcon(p: Product, color: Color, modifier: Modifier) {
    // Keyed on the product id, so the string lookup and parsing run once per id for as long as
    // this call stays in composition. A recomposition with a new color or modifier reuses the same
    // Path, and only a different id triggers a fresh parse.
    val path = remember(p.id) {
        // Any id missing from appliances gets this fallback outline, drawn on the same 24-unit
        // grid, so every product still draws an icon. Because the lookup uses only the id, a
        // Product whose name differs from the entry's name still gets that entry's outline.
        val pathString = appliances[p.id]?.path ?: "M4 4H20V20H4ZM8 12H16M12 8V16"
        // PathParser reads SVG path-data commands, including the M, H, V, L, Q, T, C, A and Z used
        // in the table, and toPath builds a Compose Path whose coordinates stay in the unscaled 0
        // to 24 space. Scaling is left to draw time so that one parsed Path serves every canvas
        // size.
        PathParser().parsePathString(pathString).toPath()
    }
    // The Canvas draws within whatever bounds the modifier gives it. If those bounds are zero in
    // either direction, minDimension is 0, the scale factor becomes 0 and nothing visible is
    // drawn.
    Canvas(modifier) {
        // Using the smaller side keeps the whole 24x24 grid inside the canvas and preserves its
        // aspect ratio. For example, a 48x36 canvas gives 36 / 24 = 1.5, so the icon fills a 36x36
        // square, and the remaining 12 units of width stay empty because nothing here centers the
        // icon.
        val s = size.minDimension / 24f
        // With the pivot at Offset.Zero, path point (0,0) stays at the canvas's top-left corner
        // and (24,24) lands at (24s, 24s). That keeps the icon anchored top-left instead of
        // scaling about the canvas center, which would push part of a non-square canvas's icon off
        // the intended area.
        scale(s, s, Offset.Zero) {
            // The path is stroked, not filled, so closed shapes such as "M5 2H19V22H5Z" appear as
            // outlines. The width of 1.65 is given in grid units and is scaled along with the
            // path, so at s = 1.5 the line is about 2.5 pixels wide. Round caps turn very short
            // segments such as "M5 9H5.5" into dots, and round joins soften the corners of the
            // boxes and other shapes.
            drawPath(
                path, color,
                style = Stroke(width = 1.65f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            )
        }
    }
}
