/*
 * Draws a route progress card for one board of stops. It counts the included stops and those that
 * have a non-empty receipt, turns them into a progress fraction and a status label, and then
 * chooses one of two layouts by stop count. With eight or more stops it draws a compact white
 * card. With fewer it draws a tinted card that has an illustration and a curved panel. The caller
 * supplies the remaining count, and that count takes precedence over the status worked out here.
 */
package kr.privavik.driver

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Slate = Color(0xFF48675F)
private val Border = Color(0xFFD9E6E0)
private val Pale = Color(0xFFE1F3EC)

@Composable
fun RouteOverview(board: Board, demo: Boolean, remaining: Int) {
    // The total sums units over every stop, including excluded ones. The demo flag changes only
    // the wording.
    val unitLabel = if (demo) "연습 수거 ${board.stops.sumOf { it.units }}대" else "전송 완료 ${board.stops.sumOf { it.units }}대"
    val boardTitle = driverTitle(board.name, demo)
    val included = board.stops.count { it.included }
    // A stop counts as done only if it is included and its receipt is non-empty. Excluded stops
    // that have receipts are ignored.
    val done = board.stops.count { it.included && it.receipt.isNotEmpty() }
    // coerceAtLeast(1) prevents division by zero. With no included stops, progress is 0/1 = 0.
    // With 3 of 4 done, it is 0.75.
    val progress = done.toFloat() / included.coerceAtLeast(1)
    // Order matters here. A positive remaining value wins, so remaining 2 shows "남은 2곳" even when
    // every included stop is done. The included == 0 check must come before done == included,
    // because 0 == 0 would otherwise report completion.
    val progressLabel = when {
        remaining > 0 -> "남은 ${remaining}곳"
        included == 0 -> "방문 예정 없음"
        done == included -> "방문 완료"
        else -> "남은 방문 없음"
    }
    // The threshold counts all stops, excluded ones too. So eight stops with only two included
    // still get the compact layout.
    val compact = board.stops.size >= 8
    val corner = if (compact) 14.dp else 18.dp
    val shape = RoundedCornerShape(corner)
    val tint = Color(0xFFD2F1EF)
    Box(
        Modifier.fillMaxWidth().clip(shape).background(if (compact) Color.White else tint).border(1.dp, Border, shape),
        contentAlignment = Alignment.TopStart,
    ) {
        // The image is drawn before the canvas, so where the two overlap the tinted panel covers
        // the illustration's left part.
        if (!compact) {
            Image(
                painterResource(R.drawable.lkrc_collection),
                contentDescription = null,
                modifier = Modifier.align(Alignment.BottomEnd).fillMaxWidth(0.56f)
                    .aspectRatio(1.553398f),
            )
            // Tinted panel on the left whose right edge curves into the illustration
            Canvas(Modifier.matchParentSize()) {
                val w = size.width
                val h = size.height
                drawPath(
                    Path().apply {
                        moveTo(0f, 0f)
                        lineTo(w * 0.65f, 0f)
                        // The right edge starts at 65% of the width at the top and ends at 54% at
                        // the bottom. Its control points pull the edge left toward about half the
                        // width.
                        cubicTo(w * 0.55f, h * 0.16f, w * 0.50f, h * 0.68f, w * 0.54f, h)
                        lineTo(0f, h)
                        close()
                    },
                    tint,
                )
            }
        }
        Column(Modifier.fillMaxWidth().padding(if (compact) 12.dp else 16.dp), verticalArrangement = Arrangement.spacedBy(if (compact) 5.dp else 9.dp)) {
            if (compact) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(boardTitle, color = dark, fontWeight = FontWeight.Bold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f))
                    Text(progressLabel, color = teal, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                }
                LinearProgressIndicator(
                    { progress },
                    Modifier.fillMaxWidth().height(5.dp),
                    color = teal,
                    trackColor = Pale,
                    drawStopIndicator = {},
                )
                // When no stop is included, the count line is left out entirely.
                if (included > 0) {
                    // With large phone text, this line shows the bare unit sum and drops the
                    // demo-dependent unit wording.
                    val counts = if (largePhoneText()) "완료 $done / ${included}곳 · ${board.stops.sumOf { it.units }}대"
                    else "완료 $done / ${included}곳  ·  $unitLabel"
                    Text(counts, color = Slate, fontSize = 14.sp)
                }
            } else {
                // The text column takes 51% of the width. The illustration is anchored bottom-end
                // at 56%, so the two meet near the middle.
                Column(
                    Modifier.fillMaxWidth(0.51f),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(boardTitle, color = Color(0xFF0D6056), fontWeight = FontWeight.SemiBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // This layout never shows progressLabel, so a positive remaining count does
                    // not appear here. It states only no visits or done out of included.
                    Text(
                        if (included == 0) "방문 예정 없음" else "$done / ${included}곳 완료",
                        color = dark,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 24.sp,
                    )
                    LinearProgressIndicator(
                        { progress },
                        Modifier.fillMaxWidth().height(6.dp),
                        color = teal,
                        trackColor = Color.White.copy(alpha = 0.9f),
                        drawStopIndicator = {},
                    )
                    Text(unitLabel, color = dark, fontSize = 14.sp, lineHeight = 19.sp)
                }
            }
        }
    }
}
