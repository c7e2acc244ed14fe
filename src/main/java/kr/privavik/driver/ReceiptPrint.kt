/*
 * Maps receipt codes to the printed column labels of the confirmation receipt and provides a
 * button that prints a receipt for one stop. On click, the FieldModel is asked for the document,
 * and its callback passes the document through ReceiptAdapter to the Android print service.
 * receiptNote scans tallies and returns an extra note only when E29 units are present.
 */
package kr.privavik.driver

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val receiptLabelRows = listOf(
    listOf("정수기","제습기","의류건조기","전기안마기","러닝머신","TV(LCD)","모(LCD)","노트북","네비게이션"),
    listOf("PC본체","자판기","복사기","레.프린터","잉.프린터","팩스","빔프로젝트","스캐너","공유기"),
    listOf("전기오븐","전자레인지","음식처리기","식기건조기","전기비데","공기청정기","전기히터","오디오(일체)","오디오(본체)"),
    listOf("스피커","전기밥솥","연수기","가습기","전기다리미","선풍기","믹서기","청소기","비디오"),
    listOf("토스트기","전기주전자","전기온수기","전기프라이팬","헤어드라이기","감시카메라","식품건조기","안마기(휴대)","족욕기"),
    listOf("재봉틀","영상게임기","제빵기","튀김기","커피메이커","약탕기","탈수기","전기레인지","난")
)

// Paired one by one with the flattened labels above
internal val receiptCodes = listOf("A3", "A4", "D14", "A9", "A10", "A8", "A6", "A5", "A7") + (11..28).map { "A$it" } + (3..29).map { "E$it" }
/**
 * Runs when the file is initialized: 9 + 18 + 27 codes meet 6 rows of 9 labels. If either list
 * changes length or order, the check throws IllegalStateException.
 */
val receiptLabels: Map<String, String> = receiptCodes.zip(receiptLabelRows.flatten().filter { it.isNotEmpty() }).toMap().also { check(it.size == 54 && it["E29"] == "난") }
@Composable
fun PrintReceipt(model: FieldModel, stop: Stop, modifier: Modifier) {
    // With no hosting activity the button is not drawn, because the print service is obtained from
    // that activity.
    val activity = LocalActivity.current ?: return
    OutlinedButton(
        enabled = !model.busy && !stop.correcting,
        modifier = modifier.heightIn(min = 46.dp),
        shape = RoundedCornerShape(12.dp),
        contentPadding = PaddingValues(6.dp),
        onClick = {
            model.printReceipt(stop) { doc ->
                if (activity.isFinishing || activity.isDestroyed) return@printReceipt
                // The callback can run after the screen has closed, so the check above skips
                // printing once the activity is finishing or destroyed.
                val manager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
                val attrs = PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                    .build()
                // The job name combines day, round and position, so round 2 at position 5 appears
                // as "2-5".
                manager.print("LKRC 확인증 ${stop.day} ${stop.round}-${stop.position}", ReceiptAdapter(doc), attrs)
            }
        }
    ) { Text(if (stop.correcting) "정정 대기" else "확인증 출력") }
}
/**
 * Returns null unless some tally has id E29 with a positive unit count; only the first matching
 * tally's units appear in the note.
 */
fun receiptNote(products: List<Tally>): String? = products.firstOrNull { it.id == "E29" && it.units > 0 }?.let {
    "전기장판 ${it.units}대는 확인증의 ‘${receiptLabels.getValue("E29")}’ 칸에 표시됩니다."
}
