/*
 * Lets a driver pick which numbered site (1 to total) of a stop to work on and hands every choice
 * to the caller through choose, so the caller owns the current site. Per-site counts are rebuilt
 * from lines on each recomposition, and a remembered flag decides whether the picker dialog shows.
 * With two or three sites, the buttons sit in one row, and tapping the current one opens the
 * dialog. Other totals show a summary of the current site instead, and above three sites a
 * previous/picker/next bar is added.
 */
package kr.privavik.driver

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Site chooser: one button per site when there are two or three sites, otherwise the
// current site with its count; with more than three sites a previous/next bar and a picker dialog.
@Composable
private fun SiteChooser(stop: Stop, site: Int, total: Int, lines: List<Line>, choose: (Int) -> Unit, search: () -> Unit) {
    // The remembered flag survives recomposition, so the dialog stays open until a close, dismiss
    // or pick clears it.
    val dialog = remember { mutableStateOf(false) }
    // Total quantity per site
    val counts = lines.groupBy { it.site }.mapValues { (_, rows) -> rows.sumOf { it.qty } }
    // Read here in composition because click lambdas cannot read a CompositionLocal themselves.
    val haptics = LocalHapticFeedback.current
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 5.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
            // A total of 0, 1 or more than 3 takes the else branch and shows only the current
            // site.
            if (total in 2..3) {
                for (item in 1..total) {
                    SiteButton(
                        item,
                        counts[item] ?: 0,
                        item == site,
                        Modifier.weight(1f),
                    ) {
                        // Tapping the already selected site opens the full picker instead of
                        // choosing it again, while any other button switches directly.
                        if (item == site && total > 1) {
                            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                            dialog.value = true
                        } else choose(item)
                    }
                }
            } else {
                Row(
                    modifier = Modifier.weight(1f).semantics(mergeDescendants = false) { contentDescription = "현재 클리너" },
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    WorkBadge(stop)
                    // Self-pickup stops leave out the site number text but still show the
                    // quantity.
                    if (!stop.selfPickup) Text("${site}번 수거함", color = dark, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    // A site with no lines shows 0, not a missing entry.
                    Text("${counts[site] ?: 0}대", color = teal, fontWeight = FontWeight.Bold)
                }
            }
            TextButton(
                onClick = search,
                modifier = Modifier.heightIn(min = 48.dp),
                contentPadding = PaddingValues(horizontal = 5.dp, vertical = 0.dp),
                content = { Text("검색") },
            )
        }
        if (total > 3) {
            // When this returns true, the step labels put the site number on a second line.
            val large = largePhoneText()
            Row(
                modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // For site 4 of 6 the previous label names 3 and the next label names 5, while
                // site 1 and site total get fixed edge labels.
                val prev = if (site == 1) "첫 수거함" else (if (large) "‹ 이전\n" else "‹ 이전 ") + "${site - 1}번"
                val next = if (site == total) "마지막 수거함" else if (large) "다음 ›\n${site + 1}번" else "다음 ${site + 1}번 ›"
                // The handler checks the bound again, so a click at the first site never calls
                // choose with 0.
                BinStep(this, prev, site > 1) {
                    if (site > 1) {
                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                        dialog.value = false
                        choose(site - 1)
                    }
                }
                Button(
                    onClick = { dialog.value = true },
                    modifier = Modifier.weight(1.2f).heightIn(min = 48.dp).fillMaxHeight(),
                    shape = RoundedCornerShape(10.dp),
                    contentPadding = PaddingValues(4.dp),
                    content = { Text("수거함 선택") },
                )
                // Likewise, a click at the last site never calls choose with total + 1.
                BinStep(this, next, site < total) {
                    if (site < total) {
                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                        dialog.value = false
                        choose(site + 1)
                    }
                }
            }
        }
    }
    // The dialog is outside the Column, so any path that sets the flag shows it, whether it is the
    // current-site tap or the picker button.
    if (dialog.value) AlertDialog(
        onDismissRequest = { dialog.value = false },
        confirmButton = { TextButton(onClick = { dialog.value = false }) { Text("닫기") } },
        title = { Text("수거함 선택 (1~${total}번)") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // With total 0 the range is empty and the dialog lists no sites.
                for (item in 1..total) {
                    // Picking closes the dialog before choose runs, so it does not reopen when the
                    // new site arrives.
                    SiteButton(item, counts[item] ?: 0, item == site, Modifier.fillMaxWidth()) {
                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                        dialog.value = false
                        choose(item)
                    }
                }
            }
        },
    )
}
