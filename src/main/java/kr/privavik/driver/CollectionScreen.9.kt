/*
 * Lets the user move between numbered collection bins, from 1 to total, by three routes: a row of
 * up to five bin buttons around the current bin, previous/current/next step buttons, and a dialog
 * grid listing every bin. All three routes end in the local select function, which drops the
 * current bin and out-of-range numbers before calling onSelect. The caller owns the current bin
 * and must pass the new value back in as current. The grid's open state lives only inside
 * SiteChooser, and a bin missing from counts is shown with a count of 0.
 */
package kr.privavik.driver

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 수거함 선택기: 이전/다음 단계 버튼과 전체 수거함 격자 대화상자.
@Composable
private fun SiteChooser(current: Int, total: Int, counts: Map<Int, Int>, onSelect: (Int) -> Unit) {
    // The haptic handle is captured by select, so every accepted choice gives the same feedback
    // whichever route made it.
    val haptic = LocalHapticFeedback.current
    // This is kept with remember rather than rememberSaveable, so the dialog closes again whenever
    // SiteChooser leaves composition.
    var showGrid by remember { mutableStateOf(false) }

    // 범위 안의 다른 수거함일 때만 진동 후 선택을 알리고, 어느 경우든 격자는 닫는다.
    fun select(site: Int) {
        if (site != current && site in 1..total) {
            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            onSelect(site)
        }
        showGrid = false
    }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The window is clamped at both ends rather than shifted, so it can hold fewer
                // than five bins: with total 10, current 1 gives 1..3, current 5 gives 3..7, and
                // current 10 gives 8..10.
                for (site in maxOf(1, current - 2)..minOf(total, current + 2)) {
                    // weight(1f) splits the row width equally among the shown buttons, so the
                    // shorter windows near either end get wider buttons.
                    SiteButton(site, counts[site] ?: 0, site == current, Modifier.weight(1f)) { select(site) }
                }
            }
            // The polite live region lets accessibility services announce the new bin number after
            // each change without cutting off other speech.
            Text(
                text = "현재 ${current}번 수거함",
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
        }
        // IntrinsicSize.Min here, together with fillMaxHeight in BinStep, gives all three step
        // buttons the height of the tallest label.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // This button is disabled at bin 1, and the next button is disabled at total, so these
            // steps never pass 0 or total + 1 to select.
            BinStep("◀ 이전", current > 1) { select(current - 1) }
            // The middle step is always enabled and only opens the grid, while its label shows the
            // current bin number.
            BinStep("${current}번", true) { showGrid = true }
            BinStep("다음 ▶", current < total) { select(current + 1) }
        }
    }

    if (showGrid) {
        AlertDialog(
            onDismissRequest = { showGrid = false },
            confirmButton = {
                TextButton(onClick = { showGrid = false }) {
                    Text("닫기")
                }
            },
            title = {
                Text(
                    text = "수거함 선택 · 총 ${total}개",
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold,
                )
            },
            text = {
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(76.dp),
                    modifier = Modifier
                        .heightIn(max = 360.dp)
                        .testTag("binGrid"),
                    state = rememberLazyGridState(current - 1),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Grid indices are 0-based, so index 0 is bin 1, and
                    // rememberLazyGridState(current - 1) above opens the grid with the current bin
                    // as the first visible item.
                    items(total) { index ->
                        val site = index + 1
                        // Tapping the current bin here skips onSelect but still dismisses the
                        // dialog, since select clears showGrid on every call.
                        SiteButton(site, counts[site] ?: 0, site == current, Modifier.fillMaxWidth()) {
                            select(site)
                        }
                    }
                }
            },
        )
    }
}

// 수거함 이동 단계 버튼: 활성일 때 테두리와 굵은 글씨로 강조한다.
@Composable
private fun RowScope.BinStep(label: String, enabled: Boolean, move: () -> Unit) {
    // Row 안에서 같은 너비를 나눠 갖고 최소 48dp 높이를 유지한다.
    Button(
        onClick = move,
        modifier = Modifier
            .weight(1f)
            .heightIn(min = 48.dp)
            .fillMaxHeight(),
        enabled = enabled,
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0xFFDCEAFB),
            contentColor = Color(0xFF143E70),
            disabledContainerColor = Color(0xFFEDF0F2),
            disabledContentColor = Color(0xFF596470),
        ),
        border = if (enabled) BorderStroke(1.dp, Color(0xFF749AC2)) else null,
        contentPadding = PaddingValues(horizontal = 2.dp, vertical = 4.dp),
    ) {
        // Disabled labels drop to 13sp and normal weight, so only the directions that can still be
        // taken stand out at the first and last bin.
        Text(
            text = label,
            fontSize = if (enabled) 16.sp else 13.sp,
            fontWeight = if (enabled) FontWeight.Bold else FontWeight.Normal,
            lineHeight = 20.sp,
            textAlign = TextAlign.Center,
        )
    }
}
