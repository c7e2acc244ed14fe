/*
 * Renders the summary screen for one round from m's board. DriverReport gathers that round's
 * visits, derives counts and a status label, then draws the navigation row, a Panel of totals and
 * the per-stop list through VisitFilter and VisitRows. Panel is a shared rounded, bordered white
 * card, and Amount lays out a label beside a bold unit count.
 */
package kr.privavik.driver

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun Panel(content: @Composable ColumnScope.() -> Unit) {
    // The background and the border use the same 18dp rounded shape so their outlines match, and
    // padding is applied last so the content sits inside the border.
    Column(
        Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(18.dp))
            .border(1.dp, border, RoundedCornerShape(18.dp)).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}

@Composable
private fun Amount(label: String, units: Int) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, Modifier.weight(1f))
        Text("${units}대", color = teal, fontWeight = FontWeight.Bold)
    }
}

@Composable
internal fun DriverReport(m: FieldModel, round: Long) {
    // These early returns draw nothing and also skip registering the back handler below when the
    // board is null or the round has no visits.
    val board = m.board ?: return
    val stops = board.visits(round)
    val leadStop = stops.firstOrNull() ?: return
    val includedCount = stops.count { it.included }
    // Delivered means a stop has a non-empty receipt, whether or not it is marked included.
    val delivered = stops.filter { it.receipt.isNotEmpty() }
    val finishedUnits = delivered.sumOf { it.units }
    val left = m.queue.filter { it.round == round }
    // The branches are checked in order, so demo mode beats every other state and a closed lead
    // stop beats review or queued items. For example, 3 included stops with 3 receipts reads as
    // sent even if queue entries remain.
    val status = when {
        m.demo -> "연습 집계"
        leadStop.closed -> "마감 완료"
        includedCount == 0 -> "수거 대상 없음"
        stops.any { it.correcting } -> "사무실 검토 중"
        delivered.size == includedCount && includedCount > 0 -> "전송 완료"
        left.isNotEmpty() -> "전송 대기 중"
        else -> "수거 진행 중"
    }

    // The system back gesture and the text button both call viewRound(null).
    BackHandler { m.viewRound(null) }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        TextButton({ m.viewRound(null) }, enabled = !m.busy) {
            Text(if (m.historyDay == null) "‹  방문 목록" else "‹  내 수거 이력")
        }
        // Refresh is hidden in demo mode, and both buttons are disabled while m.busy is set.
        if (!m.demo) OutlinedButton({ m.refresh() }, enabled = !m.busy) {
            Text("⟳  새로고침")
        }
    }

    WorkBadge(leadStop)
    Text(
        leadStop.dayTitle + if (leadStop.vehicle.isBlank()) "" else " · ${leadStop.vehicle}",
        fontWeight = FontWeight.Bold,
    )

    Panel {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Symbol(
                if (delivered.size == includedCount && includedCount > 0) Glyph.Check else Glyph.Truck,
                teal,
                size = 24.dp,
            )
            Text(status, color = dark, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
        if (includedCount > 0) Amount(
            "${delivered.size} / ${includedCount}곳 ${
                if (m.demo) "연습 완료" else "전송 완료"
            }",
            finishedUnits,
        )
        // Each label appears only when its count is positive. For example, two held stops and no
        // cancelled ones give a single held entry, and an empty string hides the line.
        val skippedText = listOf("held" to "보류", "cancelled" to "취소")
            .mapNotNull { (state, label) -> stops.count { it.state == state }.takeIf { it > 0 }?.let { "$label ${it}곳" } }
            .joinToString(" · ")
        if (skippedText.isNotEmpty()) Text(skippedText, color = Color(0xFFA32632))
        // Queued entries are listed on their own and never added to finishedUnits.
        if (left.isNotEmpty()) Amount(
            "전송 대기 ${left.size}건 · 합계 제외",
            left.sumOf { it.units },
        )
        // A round that is missing from roundItems counts as 0 units. For example, items summing to
        // 12 against 10 delivered units show the notice to reload the list.
        val routeUnits = board.roundItems[round]?.sumOf { it.units } ?: 0
        if (routeUnits != finishedUnits) Text(
            "품목 합계가 달라 최신 목록을 다시 받아야 합니다.",
        )
    }

    Text(
        if (leadStop.selfPickup) "거래처별 내역" else "단지별 내역",
        fontWeight = FontWeight.Bold,
    )
    // The third lambda argument is ignored.
    VisitFilter(m, stops) { visible, showRegion, _ -> VisitRows(m, visible, showRegion) }
}
