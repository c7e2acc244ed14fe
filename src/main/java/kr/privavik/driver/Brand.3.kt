/*
 * Renders one pickup stop as a Compose card, deriving its status line, colors and actions from the
 * Stop and the FieldModel. The card reads model state such as the pending entry, draft, busy and
 * demo flags, and passes user choices back through calls like beginCapture, undoCompletion and
 * changeStopState. Remembered local state keyed on the stop id tracks the overflow menu, the
 * expanded detail section and a pending confirmation. A card whose id matches the model's
 * savedVisitId scrolls itself into view and then reports that to the model.
 */
package kr.privavik.driver

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Muted color used for secondary text: the detail line, bin counts and the default summary.
 */
private val Slate = Color(0xFF48675F)

@Composable
fun StopCard(model: FieldModel, stop: Stop, duplicate: Boolean, showRegion: Boolean) {
    // Only the card matching savedVisitId gets a requester; every other card gets an empty
    // Modifier.
    val focus = if (model.savedVisitId == stop.id) {
        val requester = remember { BringIntoViewRequester() }
        // Keyed on stop.id so the scroll runs once for this card identity rather than on every
        // recomposition.
        LaunchedEffect(stop.id) {
            try {
                // Wait one frame so the card is laid out before scrolling to it.
                withFrameNanos { }
                requester.bringIntoView()
            } finally {
                // Runs in finally so the model is told even if bringIntoView throws or the effect
                // is cancelled when the card leaves composition.
                model.showedSavedVisit(stop.id)
            }
        }
        Modifier.bringIntoViewRequester(requester)
    } else Modifier
    // A non-empty receipt is what marks the stop as complete throughout this card.
    val complete = stop.receipt.isNotEmpty()
    val visit = model.entry(stop)
    // A draft counts only on a stop still open for work: not complete, no pending entry, included,
    // editable, unmeasured, and the model must report a draft.
    val draft = !complete && visit == null && stop.included && !stop.readOnly &&
        !stop.measured && model.hasDraft(stop)
    // remember(stop) caches the unit count until the Stop value changes; non-draft cards skip the
    // lookup entirely.
    val saved = if (draft) remember(stop) { model.savedUnits(stop) } else null
    // These three states are keyed on stop.id, so a list slot reused for another stop starts with
    // the menu closed, no dialog and the card collapsed.
    var menuOpen by remember(stop.id) { mutableStateOf(false) }
    var confirmText by remember(stop.id) { mutableStateOf("") }
    var expand by remember(stop.id) { mutableStateOf(false) }
    // Branches are tested in order, so completion beats pending, cancelled, held, draft, revisit
    // and added; for example, a held stop with a pending entry shows the pending label with
    // visit.units.
    val summaryEdit = when {
        complete && stop.editLabel.isNotEmpty() -> stop.editSummary
        complete -> (if (model.demo) "연습 완료" else "전송 완료") + " · ${stop.units}대"
        visit != null -> "전송 대기 · ${visit.units}대"
        stop.state == "cancelled" -> "수거 취소"
        stop.state == "held" -> "수거 보류"
        draft -> saved?.let { "임시 저장 · ${it}대" } ?: "임시 저장"
        stop.hold.isNotBlank() -> "재방문"
        stop.added -> "추가 배정"
        else -> ""
    }
    // Drops a leading bracketed tag: "[A] Site" becomes "Site", and a name without "] " is kept
    // whole.
    val siteName = stop.name.substringAfter("] ")
    // A map link is built only for live stops still awaiting a visit; demo, practice, finished,
    // pending, excluded, locked, measured, closed or filed stops get null and no map item.
    val mapHref = if (model.demo || model.practice || complete || visit != null ||
        !stop.included || stop.readOnly || stop.measured || stop.closed || stop.filed
    ) null else remember(stop.address) { mapAddress(stop.address) }
    val openMap = mapHref?.let { rememberVisitMap(it) }
    val listedArea = stop.area
    // The area is dropped when the address already starts with it, so "X구" with "X구 1" yields only
    // the address; blank parts are filtered out, so no separator dangles.
    val detail = listOfNotNull(
        listedArea.takeUnless { stop.address.startsWith(it) },
        stop.address
    ).filter(String::isNotBlank).joinToString(" · ")
    // Extra detail shows under the title only for duplicate names; with no detail it falls back to
    // the bracket tag, so "[A] Site" gives "A" and an untagged name gives "".
    val displayDetail = when {
        !duplicate -> ""
        detail.isNotBlank() -> detail
        else -> stop.name.substringBefore("] ", "").removePrefix("[")
    }
    // The contact button appears only for included stops that are neither closed nor filed.
    val callAtVisit = stop.visitContact?.takeIf { stop.included && !stop.closed && !stop.filed }
    // Stacks the title on its own row when text is large, or when a contact exists and the width
    // in dp is under 350 times the font scale; at scale 1.2 the threshold is 420 dp.
    val stackFocusedAction = largePhoneText() || (
        callAtVisit != null &&
            LocalConfiguration.current.screenWidthDp <
            350f * LocalDensity.current.fontScale
        )
    // Same width test with a 354 threshold, used to shorten the summary when a region label takes
    // up room.
    val compactSummary = showRegion &&
        LocalConfiguration.current.screenWidthDp <
        354f * LocalDensity.current.fontScale
    Column(Modifier
        .fillMaxWidth()
        .then(focus)
        .background(when {
        visit != null || stop.correcting -> Color(0xFFFFF6E5)
        !stop.included || stop.editStatus == "rejected" -> Color(0xFFFFF1F1)
        draft -> Color(0xFFF0F6FF)
        complete -> Color(0xFFF4FBF7)
        else -> Color.White
        }
    )
        .padding(start = 12.dp, end = 4.dp)) {
    // In stacked mode the title moves to this row and the inner column skips its own title; top
    // and end padding apply only when there is no contact button.
    if (stackFocusedAction) Row(
        Modifier
            .fillMaxWidth()
            .clickable { expand = !expand }
            .padding(top = if (callAtVisit == null) 9.dp else 0.dp,
                end = if (callAtVisit == null) 8.dp else 0.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (showRegion) RegionLabel(stop)
        Text(
            siteName,
            Modifier.weight(1f),
            color = Dark,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 21.sp
        )
        callAtVisit?.let { ContactButton(siteName, it) }
    }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The whole text column toggles the expanded section; the action buttons sit beside it,
        // outside the click area.
        Column(Modifier
            .weight(1f)
            .clickable { expand = !expand }
            .padding(vertical = 8.dp)) {
        if (!stackFocusedAction) Text(siteName, color = Dark, fontSize = 17.sp,
            fontWeight = FontWeight.Bold, lineHeight = 22.sp)
        // Status cards show the status alone; self-pickup falls back to address, then area;
        // duplicates add the bin count; narrow layouts show only the count; otherwise it shows
        // area plus count.
        val displaySummary = when {
            complete || visit != null || !stop.included || draft -> summaryEdit
            stop.selfPickup -> summaryEdit.ifBlank { stop.address.ifBlank { stop.area } }
            displayDetail.isNotBlank() -> listOf(summaryEdit, "수거함 ${stop.sites}개")
                .filter(String::isNotEmpty).joinToString(" · ")
            summaryEdit.isNotBlank() -> "$summaryEdit · 수거함 ${stop.sites}개"
            stackFocusedAction || compactSummary -> "수거함 ${stop.sites}개"
            else -> {
                val displayArea = if (showRegion) {
                    // With a region label already shown, the region prefix is removed, so region
                    // "R" with area "R East" gives "East".
                    listedArea.removePrefix(stop.region).trim()
                } else listedArea
                listOf(displayArea, "수거함 ${stop.sites}개")
                    .filter(String::isNotBlank).joinToString(" · ")
            }
        }
        if (displayDetail.isNotBlank()) Text(displayDetail, color = Slate,
            fontSize = 13.sp, lineHeight = 18.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically) {
            if (showRegion && !stackFocusedAction) RegionLabel(stop)
            Text(
                displaySummary,
                color = when {
                    !stop.included -> Color(0xFFA32632)
                    visit != null -> Color(0xFF8D4907)
                    complete -> getEditColor(stop)
                    draft -> Color(0xFF194D85)
                    else -> Slate
                },
                fontSize = 13.sp,
                lineHeight = 19.sp
            )
        }
        if (expand) {
            // Status summaries omit the bin count, so expanding restores it, with the revisit or
            // added tag for drafts.
            if (complete || visit != null || !stop.included || draft) {
                Text(listOf(
                    when {
                        draft && stop.hold.isNotBlank() -> "재방문"
                        draft && stop.added -> "추가 배정"
                        else -> ""
                    },
                    "수거함 ${stop.sites}개"
                ).filter(String::isNotBlank).joinToString(" · "), color = Slate, fontSize = 14.sp)
            }
            // Shows the full detail when it is not already the duplicate line, but skips it when
            // the address is blank and the summary already contains the area.
            if (displayDetail.isBlank() && detail.isNotBlank() &&
                (stop.address.isNotBlank() || !displaySummary.contains(stop.area))) {
                Text(detail, color = Slate, fontSize = 14.sp)
            }
            if (stop.binNumbers.isNotBlank()) {
                Text("수거함 번호  ${stop.binNumbers}", color = Slate, fontSize = 14.sp)
            }
            if (stop.entry.isNotBlank()) {
                Text("방문 안내  ${stop.entry}", color = Dark, fontSize = 14.sp)
            }
        }
        }
        if (!stackFocusedAction && callAtVisit != null) ContactButton(siteName, callAtVisit)
        // Completed stops offer undo; otherwise actions appear only when there is no pending entry
        // on an editable, unmeasured stop, and every button is disabled while the model is busy.
        when {
            complete -> TextButton(onClick = { model.undoCompletion(stop) }, enabled = !model.busy) { Text("취소") }
            visit == null && !stop.readOnly && !stop.measured -> {
                if (stop.included) {
                    // The primary action picks the flow: self-pickup begins a check, stops that
                    // require a check ask first, and all others go straight to capture.
                    FilledTonalButton(
                        onClick = {
                            when {
                                stop.selfPickup -> model.beginCheck(stop)
                                stop.requiresCheck -> model.askCheck(stop)
                                else -> model.beginCapture(stop)
                            }
                        },
                        modifier = Modifier.heightIn(min = 48.dp),
                        enabled = !model.busy,
                        shape = RoundedCornerShape(10.dp),
                        colors = if (draft) ButtonDefaults.filledTonalButtonColors(
                            containerColor = Color(0xFF255B93), contentColor = Color.White
                        ) else ButtonDefaults.filledTonalButtonColors(),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp)
                    ) {
                        Text(
                            if (draft) "임시 저장 확인" else "작업 사진",
                            maxLines = 1
                        )
                    }
                } else {
                    // Resuming an excluded stop goes through the confirmation dialog instead of
                    // acting immediately.
                    TextButton(onClick = { confirmText = "resume" }, enabled = !model.busy) {
                        Text("수거 재개", maxLines = 1)
                    }
                }
                Box(contentAlignment = Alignment.TopStart) {
                    TextButton(
                        onClick = { menuOpen = true },
                        modifier = Modifier.width(42.dp),
                        enabled = !model.busy,
                        contentPadding = PaddingValues(0.dp)
                    ) { Text("⋮", fontSize = 20.sp) }
                    // Hold and cancel only set confirmText; the actual state change waits for the
                    // dialog.
                    DropdownMenu(menuOpen, { menuOpen = false }) {
                        if (openMap != null) DropdownMenuItem(
                            text = { Text("위치 보기") },
                            onClick = {
                                menuOpen = false
                                openMap()
                            }
                        )
                        if (stop.included) {
                            DropdownMenuItem(
                                text = { Text("수거 보류") },
                                onClick = {
                                    menuOpen = false
                                    confirmText = "held"
                                }
                            )
                            DropdownMenuItem(
                                text = { Text("수거 취소") },
                                onClick = {
                                    menuOpen = false
                                    confirmText = "cancelled"
                                }
                            )
                        }
                    }
                }
            }
        }
    }
    if (expand && openMap != null) TextButton(
        openMap,
        Modifier
            .heightIn(min = 48.dp)
            .semantics { contentDescription = "$siteName 위치" }
    ) {}
    }
    // confirmText holds the target state later passed to changeStopState; any value other than
    // held or cancelled, which here is "resume", is labeled as resume.
    if (confirmText.isNotEmpty()) {
        val action = when (confirmText) {
            "held" -> "수거 보류"
            "cancelled" -> "수거 취소"
            else -> "수거 재개"
        }
        // Dismissing or closing clears confirmText, which removes the dialog; confirming passes
        // the stored state to the model first and then clears it.
        AlertDialog({ confirmText = "" },
            confirmButton = { TextButton({ model.changeStopState(stop, confirmText); confirmText = "" }) { Text(action) } },
            dismissButton = { TextButton({ confirmText = "" }) { Text("닫기") } },
            title = { Text(action) }, text = { Text(siteName) })
    }
}
