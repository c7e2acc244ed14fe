/*
 * Supplies shared Compose helpers for the driver screens: a three-colour palette, a stroked glyph
 * renderer, a glyph-and-label row, the logo image, a narrow-screen check and a driver title
 * builder. Symbol turns a Glyph's path string into a Path and scales it from a 24-unit viewport to
 * the canvas size. IconText reuses Symbol at 17dp beside the text.
 */
package kr.privavik.driver

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

val Slate = Color(0xFF48675F)
val Border = Color(0xFFD9E6E0)
val Pale = Color(0xFFE1F3EC)
val Teal = Color(0xFF0F6B64)
val Dark = Color(0xFF17302B)
val Ink = Color(0xFF101411)
val Mint = Color(0xFF1F8A70)
@get:JvmName("tealAlias")
val teal = Teal
@get:JvmName("darkAlias")
val dark = Dark
@get:JvmName("slateAlias")
val slate = Slate
val lime = Color(0xFFB8F26A)

@Composable
fun Symbol(icon: Glyph, color: Color = LocalContentColor.current, size: Dp = 19.dp) {
    // Keyed on icon, so the path string is parsed again only when the glyph changes, not on every
    // recomposition.
    val path = remember(icon) { PathParser().parsePathString(icon.path).toPath() }
    Canvas(Modifier.size(size)) {
        // Glyph paths are laid out on a 24x24 viewport
        val scale = this.size.minDimension / 24f
        // Pivoting at the origin keeps the path anchored top-left, so a 48px canvas gives scale 2
        // and maps 24 units onto the full canvas.
        withTransform({ scale(scale, scale, pivot = Offset.Zero) }) {
            // The 1.8 stroke width sits inside the transform, so it grows with the glyph.
            drawPath(path, color, style = Stroke(width = 1.8f, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
    }
}

@Composable
fun IconText(icon: Glyph, text: String, color: Color = LocalContentColor.current, bold: Boolean = false) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Symbol(icon, color, 17.dp)
        Text(text, color = color, fontWeight = if (bold) FontWeight.Bold else FontWeight.Medium)
    }
}

@Composable
fun BrandName(width: Dp = 128.dp) {
    Image(
        painter = painterResource(R.drawable.lkrc_logo),
        contentDescription = "LKRC",
        modifier = Modifier.width(width).aspectRatio(4.311927f),
        contentScale = ContentScale.Fit
    )
}

@Composable
fun largePhoneText(): Boolean {
    val width = LocalConfiguration.current.screenWidthDp
    val fontScale = LocalDensity.current.fontScale
    // The threshold grows with font scale: 360dp at fontScale 1.3 is under 364, so this returns
    // true.
    return width < (280 * fontScale)
}

fun driverTitle(name: String, demo: Boolean): String {
    val trimmed = name.trim()
    return when {
        // Checked before the blank case, so a blank demo name returns an empty string, while a
        // blank non-demo name gets the suffix alone.
        demo || trimmed.endsWith("기사님") -> trimmed
        trimmed.isBlank() -> "기사님"
        else -> "$trimmed 기사님"
    }
}

/*
 * Draws a route progress card for one board of stops. It counts the included stops and those that
 * have a non-empty receipt, turns them into a progress fraction and a status label, and then
 * chooses one of two layouts by stop count. With eight or more stops it draws a compact white
 * card. With fewer it draws a tinted card that has an illustration and a curved panel. The caller
 * supplies the remaining count, and that count takes precedence over the status worked out here.
 */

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

/*
 * Renders one pickup stop as a Compose card, deriving its status line, colors and actions from the
 * Stop and the FieldModel. The card reads model state such as the pending entry, draft, busy and
 * demo flags, and passes user choices back through calls like open, openCollected and
 * changeVisit. Remembered local state keyed on the stop id tracks the overflow menu, the
 * expanded detail section and a pending confirmation. A card whose id matches the model's
 * savedVisitId scrolls itself into view and then reports that to the model.
 */
/**
 * Muted color used for secondary text: the detail line, bin counts and the default summary.
 */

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
                    complete -> stop.editColor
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
            complete -> TextButton(onClick = { model.openCollected(stop) }, enabled = !model.busy) { Text("취소") }
            visit == null && !stop.readOnly && !stop.measured -> {
                if (stop.included) {
                    // The primary action opens the stop's collection form.
                    FilledTonalButton(
                        onClick = {
                            when {
                                else -> model.open(stop)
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
                    TextButton(onClick = { confirmText = "open" }, enabled = !model.busy) {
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
    // confirmText holds the target state later passed to changeVisit; any value other than
    // held or cancelled, which here is "open", is labeled as resume.
    if (confirmText.isNotEmpty()) {
        val action = when (confirmText) {
            "held" -> "수거 보류"
            "cancelled" -> "수거 취소"
            else -> "수거 재개"
        }
        // Dismissing or closing clears confirmText, which removes the dialog; confirming passes
        // the stored state to the model first and then clears it.
        AlertDialog({ confirmText = "" },
            confirmButton = { TextButton({ model.changeVisit(stop, confirmText); confirmText = "" }) { Text(action) } },
            dismissButton = { TextButton({ confirmText = "" }) { Text("닫기") } },
            title = { Text(action) }, text = { Text(siteName) })
    }
}

/*
 * Defines the app's light color scheme and shared accent colors, plus small state helpers and
 * composables for a stop's overflow menu and visit-state confirmation. Menu items close the menu
 * and write a pending choice string ("held" or "cancelled") into a shared MutableState. stopBody
 * picks its message from that choice, and stopAction's button hands it to model.changeVisit. Most
 * state access goes through the readBool/writeBool/readText/writeText wrappers.
 */
/**
 * Material 3 light scheme; onSurfaceVariant has the same value as SubText, so changing one without
 * the other makes them diverge.
 */
internal val AppColorScheme = lightColorScheme(
    primary = Teal,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDDF3EF),
    onPrimaryContainer = Color(0xFF042C28),
    secondary = Color(0xFF526251),
    onSecondary = Color.White,
    background = Color(0xFFFBFCF9),
    onBackground = Ink,
    surface = Color.White,
    onSurface = Ink,
    surfaceVariant = Color(0xFFEEF3EF),
    onSurfaceVariant = Color(0xFF5F6B63),
    outline = Color(0xFFD8DFDA),
    outlineVariant = Color(0xFFE5EBE6),
    error = Color(0xFFBA1A1A),
    onError = Color.White,
)

internal val Pri = Teal
internal val SurfaceSoft = Color(0xFFF4F8F3)
internal val OutlineStrong = Color(0xFFC8D1CA)
internal val SubText = Color(0xFF5F6B63)

/**
 * Joins byte length and last-modified time, e.g. a 2048-byte file with lastModified 5000 gives
 * "2048-5000"; a missing file gives "0-0" because both java.io calls return 0 for it.
 */
internal val File.cacheSignature: String
    get() = "${length()}-${lastModified()}"

internal fun readBool(s: MutableState<Boolean>) = s.value
internal fun writeBool(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun readText(s: MutableState<String>) = s.value
internal fun writeText(s: MutableState<String>, v: String) { s.value = v }
private fun readToggle(state: MutableState<Boolean>) = state.value
private fun writeToggle(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun toggleFlagOne(state: MutableState<Boolean>) = writeToggle(state, !readToggle(state))
private fun toggleFlagTwo(state: MutableState<Boolean>) = writeToggle(state, !readToggle(state))

private fun openCollected(model: FieldModel, stop: Stop) {
    model.openCollected(stop)
}

private fun openStop(model: FieldModel, stop: Stop) {
    model.open(stop)
}

@Composable private fun RowScope.collectionLabel(show: Boolean) {
    Text(if (show) "이어서 입력" else "수거 입력", fontWeight = FontWeight.Bold)
}

/**
 * The value "open" makes stopBody show the re-include message.
 */
private fun selectOpen(choice: MutableState<String>) = writeText(choice, "open")

private fun setFlagTrue(flag: MutableState<Boolean>) = writeBool(flag, true)

private fun setFlagFalse(flag: MutableState<Boolean>) = writeBool(flag, false)

private fun clearText(value: MutableState<String>) = writeText(value, "")

@Composable
private fun moreIcon(onNavigate: (() -> Unit)?, label: String) {
    // The map wording is added only when a navigate callback exists, matching stopMenu, which
    // shows its map item under the same condition.
    val descriptionSuffix = if (onNavigate == null) " 수거 상태 변경" else " 지도 및 수거 상태 변경"
    Text(
        "⋮",
        fontSize = 24.sp,
        modifier = Modifier.semantics { contentDescription = label + descriptionSuffix },
    )
}

@Composable
private fun ColumnScope.stopMenu(
    onNavigate: (() -> Unit)?,
    menuExpanded: MutableState<Boolean>,
    stop: Stop,
    choice: MutableState<String>,
) {
    if (onNavigate != null) {
        // Keyed on menuExpanded and onNavigate, so the click lambda is rebuilt when either one
        // changes.
        val navigate = remember(menuExpanded, onNavigate) {
            { dismissAndRun(onNavigate, menuExpanded) }
        }
        DropdownMenuItem(text = { Text("지도에서 보기") }, onClick = navigate, leadingIcon = { Text("🗺") })
        HorizontalDivider(color = Border)
    }

    // The hold item is hidden for a stop that is already held, and the cancel item for one already
    // cancelled; both show for any other state.
    if (stop.state != "held") {
        val holdForLater = remember(menuExpanded, choice) {
            { holdStop(menuExpanded, choice) }
        }
        DropdownMenuItem(text = { Text("잠시 보류") }, onClick = holdForLater)
    }
    if (stop.state != "cancelled") {
        val cancelRequest = remember(menuExpanded, choice) {
            { cancelStop(menuExpanded, choice) }
        }
        DropdownMenuItem(text = { Text("요청 취소") }, onClick = cancelRequest)
    }
}

private fun dismissAndRun(onNavigate: () -> Unit, menuExpanded: MutableState<Boolean>) {
    // The menu is closed before navigation runs, so it is already dismissed when the map opens.
    writeBool(menuExpanded, false)
    onNavigate()
}

private fun holdStop(menuExpanded: MutableState<Boolean>, choice: MutableState<String>) {
    // This only records the pending choice; the model is not changed until confirmVisit runs.
    writeBool(menuExpanded, false)
    writeText(choice, "held")
}

private fun cancelStop(menuExpanded: MutableState<Boolean>, choice: MutableState<String>) {
    writeBool(menuExpanded, false)
    writeText(choice, "cancelled")
}

private fun networkDescription(label: String, properties: SemanticsPropertyReceiver) {
    // Overwrites the semantics description for the map link with the label plus fixed text.
    properties.contentDescription = "$label 네이버 지도에서 보기"
}

@Composable private fun stopName(label: String) {
    Text(label)
}

@Composable private fun stopBody(label: String, choice: MutableState<String>) {
    // Only "open" gives the re-include text; "held", "cancelled", an empty choice or any other
    // value gives the exclusion text.
    Text("$label\n" + if (readText(choice) == "open") "이번 수거에 다시 포함합니다." else "이번 수거 집계에서 제외합니다. 무게 등록 전까지 재개할 수 있습니다.")
}

// The pending choice is cleared before the visit change is applied.
private fun confirmVisit(model: FieldModel, stop: Stop, choice: MutableState<String>) {
    // The choice must be read before it is cleared, or changeVisit would receive the empty string.
    val nextState = readText(choice)
    writeText(choice, "")
    model.changeVisit(stop, nextState)
}

@Composable private fun stopAction(
    choice: MutableState<String>,
    model: FieldModel,
    stop: Stop,
    actionLabel: String,
) {
    // Each click applies whatever choice is current at that moment, then leaves it empty.
    TextButton(onClick = { confirmVisit(model, stop, choice) }) { actionLabel(actionLabel) }
}

@Composable private fun RowScope.actionLabel(label: String) {
    Text(label, fontWeight = FontWeight.Bold)
}

/*
 * Provides shared UI pieces for stop cards and a place search field, plus the text filter that a
 * search query can drive. PlaceSearch does not hold the query itself: the caller owns it and
 * receives every edit through update, and can pass it to matchesPlace to filter stops.
 * StopCardClearButton instead writes directly to a MutableState it is given.
 */
@Composable
fun RowScope.StopCardButtonLabel(s: String) {
    Text(s)
}

@Composable
fun StopCardClearButton(state: MutableState<String>) {
    // Setting the shared state to an empty string recomposes every composable that reads it.
    TextButton({ state.value = "" }) { Text("입력 지우기", fontWeight = FontWeight.Bold) }
}

// Whitespace-insensitive, case-insensitive match against the stop's name, area or address.
fun Stop.matchesPlace(query: String): Boolean {
    // Example: the query "Seoul St" becomes "SeoulSt" and matches an address "seoul st 5", because
    // each field is stripped the same way before a case-insensitive contains check.
    val normalized = query.filterNot { it.isWhitespace() }
    // A blank or all-whitespace query matches every stop, so an empty field leaves the list
    // unfiltered.
    if (normalized.isEmpty()) return true
    return listOf(name, area, address).any { it.filterNot { char -> char.isWhitespace() }.contains(normalized, true) }
}

@Composable
fun PlaceSearch(query: String, update: (String) -> Unit, modifier: Modifier, placeholder: String) {
    val focus = LocalFocusManager.current
    val compactLabel = largePhoneText()
    OutlinedTextField(
        query,
        { update(it.take(64)) },
        modifier.semantics { contentDescription = placeholder },
        singleLine = true,
        placeholder = { Text(if (compactLabel) "검색" else placeholder, fontSize = 14.sp, overflow = TextOverflow.Ellipsis, maxLines = 1) },
        leadingIcon = if (compactLabel) null else { { Icon(Icons.Default.Search, null, tint = Ink) } },
        trailingIcon = if (query.isEmpty()) null else {
            {
                IconButton(
                    onClick = { update("") },
                    modifier = Modifier.semantics { contentDescription = "검색어 지우기" }
                ) { Icon(Icons.Default.Clear, null, tint = Ink) }
            }
        },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { focus.clearFocus() }),
        shape = RoundedCornerShape(13.dp),
        colors = OutlinedTextFieldDefaults.colors(focusedContainerColor = Color.White, unfocusedContainerColor = Color.White)
    )
}

/**
 * An empty or whitespace-only region falls back to a fixed label.
 */
private val Stop.regionName: String get() = region.ifBlank { "미지정" }

/*
 * Orders stops for display, draws a coloured region badge for each stop, and shows a row of filter
 * chips with how many visible stops fall in each region. The caller owns the selected region: the
 * chips only report a choice through the callback, and null means no region filter.
 */

// Keeps stops grouped by round; within each round, stops are grouped by region
// and the unassigned region ("미지정") goes last.
internal fun List<Stop>.byVisitRegion(): List<Stop> =
    groupBy { it.round }
        .flatMap { (_, roundStops) ->
            roundStops.groupBy { it.regionName }
                .entries.sortedBy { it.key == "미지정" }
                .flatMap { it.value }
        }

@Composable
private fun RegionLabel(stop: Stop) {
    // The colour is picked from region, but the badge text is regionName. Any region other than
    // the three listed gets Slate text on a pale background.
    val (foreground, background) = when (stop.region) {
        "여주시" -> Color(0xFF604395) to Color(0xFFF0EAFF)
        "제천시" -> Color(0xFF80500E) to Color(0xFFFFEDCC)
        "청주시" -> Color(0xFF215588) to Color(0xFFE3EFFF)
        else -> Slate to Color(0xFFE8F0EE)
    }
    Text(
        stop.regionName,
        color = foreground,
        modifier = Modifier
            .widthIn(max = 94.dp)
            .background(background, RoundedCornerShape(5.dp))
            .padding(horizontal = 5.dp),
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 19.sp
    )
}

@Composable
private fun RegionChoices(
    regions: List<String>,
    visible: List<Stop>,
    selected: String?,
    choose: (String?) -> Unit
) {
    // The counts come only from visible stops, so a region in regions with no visible stop shows
    // 0.
    val counts = visible.groupingBy { it.regionName }.eachCount()
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // A null entry goes first and is the all-stops chip, labelled "전체". For example, with 5
        // visible stops, 2 of them in "여주시", the chips read "전체 5" and "여주시 2".
        listOf<String?>(null).plus(regions).forEach { region ->
            val count = region?.let { counts[it] ?: 0 } ?: visible.size
            FilterChip(
                selected = selected == region,
                onClick = remember(choose, region) { { choose(region) } },
                label = {
                    Text(
                        (region ?: "전체") + " " + count,
                        maxLines = 1,
                        fontWeight = FontWeight.Bold,
                        fontSize = 14.sp
                    )
                },
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = Color.White,
                    selectedContainerColor = teal,
                    selectedLabelColor = Color.White
                ),
                shape = RoundedCornerShape(12.dp)
            )
        }
    }
}

/*
 * Filters the visit list through an optional name/address search, a split chip and a region
 * chooser, then hands the remaining visits to content. Search and split exist only when there are
 * at least 8 visits or more than one round, and region choices only when there are at least two
 * regions. Region, query and split are saveable state. Split partitions visits with m.canOpen, and
 * the region filter is applied after that. Closed visits that are hidden are shown as a count
 * summary, and the empty state offers a reset.
 */
/**
 * Muted text color shared by the closed-visit summary and the empty-state message.
 */

// 방문 목록 위에 단지 검색, 나누기 칩, 지역 선택을 두고 걸러진 방문을 content로 넘긴다.
@Composable
fun VisitFilter(m: FieldModel, stops: List<Stop>, content: @Composable (List<Stop>, Boolean, Boolean) -> Unit) {
    // 미지정 지역은 맨 뒤로 보낸다.
    val regions = remember(stops) { stops.map { it.regionName }.distinct().sortedBy { it == "미지정" } }
    val showRegionChoices = regions.size > 1
    // 방문이 8건 이상이거나 회차가 둘 이상이면 검색·나누기를 연다.
    val showPlaceSearch = if (stops.size >= 8) true else stops.map { it.round }.distinct().size > 1
    // With neither control needed, every stop passes through unfiltered and no filter state is
    // remembered.
    if (!showPlaceSearch && !showRegionChoices) {
        content(stops, false, false)
        return
    }
    // A null region means every region is shown.
    var region by rememberSaveable { mutableStateOf<String?>(null) }
    // 목록에 없는 지역이 저장돼 있으면 선택이 없는 것으로 본다.
    val activeRegion = region?.takeIf { it in regions }
    // Both are keyed on showPlaceSearch, so if it flips (say, stops drop from 8 to 7 in a single
    // round), the query resets to empty and split resets to off.
    var query by rememberSaveable(showPlaceSearch) { mutableStateOf("") }
    var split by rememberSaveable(showPlaceSearch) { mutableStateOf(false) }
    // Clears a saved region that is gone from the new regions list, so it cannot become active
    // again when that region returns.
    LaunchedEffect(regions) {
        if (activeRegion == null) region = null
    }
    val focus = LocalFocusManager.current
    // 되돌아온 방문이 검색어나 지역 선택에 가려지지 않게 필터를 풀어 준다.
    m.savedVisitId?.let { sId ->
        LaunchedEffect(sId) {
            // If the restored visit is not among the current stops, the filters stay as they are.
            val restored = stops.find { it.id == sId } ?: return@LaunchedEffect
            if (!restored.matchesPlace(query)) query = ""
            // The region is switched only while a region filter is active; with no region
            // selected, the visit is already in view.
            if (activeRegion != null && restored.regionName != activeRegion) region = restored.regionName
        }
    }
    // Region ordering is remembered per stops list, but the query filter reruns on every
    // recomposition.
    val pool = remember(stops) { if (showRegionChoices) stops.byVisitRegion() else stops }
        .let { byName -> if (showPlaceSearch) byName.filter { it.matchesPlace(query) } else byName }
    // 나누기가 켜지면 열 수 있는 방문과 닫힌 방문을 가른다.
    val (open, closed) = if (showPlaceSearch && split) pool.partition { m.canOpen(it) } else pool to emptyList()
    // The region filter runs after the partition, so open still holds every region when it is
    // passed to RegionChoices.
    val visible = if (activeRegion == null) open else open.filter { it.regionName == activeRegion }
    val closedInFocus = if (activeRegion == null) closed else closed.filter { it.regionName == activeRegion }
    // 닫힌 방문 요약은 검색이나 지역으로 좁혔을 때, 보이는 방문이 없거나 검색 중일 때만 보인다.
    val showClosed = (query.isNotBlank() || activeRegion != null) && closedInFocus.isNotEmpty() &&
        (visible.isEmpty() || query.isNotBlank())
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (showPlaceSearch) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                PlaceSearch(query, { query = it }, Modifier.weight(1f), "단지명·주소 검색")
                Spacer(Modifier.width(8.dp))
                FilterChip(
                    split,
                    { focus.clearFocus(); split = !split },
                    { Text("나누기", maxLines = 1, softWrap = false) },
                    Modifier.heightIn(min = 48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = FilterChipDefaults.filterChipColors(
                        containerColor = Color.White,
                        selectedContainerColor = teal,
                        selectedLabelColor = Color.White
                    )
                )
            }
        }
        if (showRegionChoices) RegionChoices(regions, open, activeRegion) { region = it; focus.clearFocus() }
    }
    if (showClosed) {
        // The branch order decides the label: a visit with a receipt counts as "완료" even if
        // m.entry also returns a value. For example, two receipted visits and one held visit give
        // "완료 2 · 보류 1".
        val counts = closedInFocus.groupingBy {
            when {
                it.receipt.isNotEmpty() -> "완료"
                m.entry(it) != null -> "전송 대기"
                it.state == "held" -> "보류"
                it.state == "cancelled" -> "취소"
                else -> "조회만 가능"
            }
        }.eachCount()
        Row(
            Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(12.dp)).padding(start = 12.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                counts.entries.joinToString(" · ") { "${it.key} ${it.value}" },
                Modifier.weight(1f),
                Slate,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 20.sp
            )
            // Turning split off merges closed visits back into the list; the label depends on
            // whether any open visit is showing.
            TextButton({ focus.clearFocus(); split = false }) {
                Text(if (visible.isEmpty()) "모두 보기" else "함께 보기")
            }
        }
    } else if (visible.isEmpty()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // If split is on with no query, the list is empty because every visit is closed, so
            // the message says none remain.
            val searching = split && query.isNotBlank()
            Text(if (split && !searching) "남은 방문이 없어요" else "검색 결과가 없어요", Modifier.weight(1f), Slate)
            // Clears the query and region; split stays on only when the empty result came from a
            // search.
            TextButton({
                focus.clearFocus()
                query = ""
                region = null
                if (!searching) split = false
            }) {
                Text(if (searching) "검색 지우기" else "전체 보기")
            }
        }
    }
    // Content is never called with an empty list. Its flags tell whether region choices are shown
    // and whether a non-blank search is in effect.
    if (visible.isNotEmpty()) content(visible, showRegionChoices, showPlaceSearch && query.isNotBlank())
}

/*
 * Builds the filter and search helpers and the collapsible section that groups completed visits at
 * the end of a stop list. The filter, search and expanded flags are separate MutableState holders,
 * so a caller creates each with the new*State factories and passes them back into the FocusManager
 * helpers. Each of those helpers changes state first and then clears focus, which dismisses the
 * keyboard or any focused field after the change. VisitProgress splits a group of stops into
 * finished and unfinished ones. It shows the unfinished ones directly and hides the finished ones
 * behind a header row that toggles.
 */
@get:JvmName("borderAlias")
val border = Border
/**
 * Background of the progress header while it is expanded; white is used when collapsed.
 */
@get:JvmName("paleAlias")
val pale = Pale

internal fun newFilterState(): MutableState<String?> = mutableStateOf<String?>(null)

internal fun newSearchState(): MutableState<String> = mutableStateOf("")

internal fun newExpandedState(): MutableState<Boolean> = mutableStateOf(false)

private fun MutableState<Boolean>.toggle() {
    value = !value
}

private fun MutableState<Boolean>.dismiss() {
    value = false
}

internal fun onSearchChanged(state: MutableState<String>, text: String) {
    writeText(state, text)
}

internal fun FocusManager.toggleExpanded(state: MutableState<Boolean>) {
    state.toggle()
    clearFocus()
}

internal fun FocusManager.submitFilter(state: MutableState<String?>, s: String?) {
    state.value = s
    clearFocus()
}

/**
 * Joins key and value with a space and a count suffix, so an entry with key "A" and value 4 gives
 * "A 4곳".
 */
internal fun formatEntry(entry: Map.Entry<*, *>): CharSequence = "${entry.key} ${entry.value}곳"

internal fun FocusManager.closeFilter(state: MutableState<Boolean>) {
    state.dismiss()
    clearFocus()
}

@Composable
internal fun RowScope.shareLabel(list: List<Stop>) {
    // The label depends only on whether the list is empty, not on its contents.
    Text(
        if (list.isEmpty()) "단지 보기" else "함께 보기",
        fontWeight = FontWeight.Bold
    )
}

/**
 * The search text is always reset. The filter and the expanded flag are reset only outside search
 * mode, so while searching only the typed query is cleared.
 */
internal fun FocusManager.clearFilter(
    searching: Boolean,
    search: MutableState<String>,
    expanded: MutableState<Boolean>,
    filter: MutableState<String?>
) {
    writeText(search, "")
    if (!searching) {
        expanded.dismiss()
        filter.value = null
    }
    clearFocus()
}

@Composable
internal fun RowScope.clearLabel(searching: Boolean) {
    // The label tracks the same searching flag that clearFilter branches on, so the text matches
    // what a click will reset.
    Text(if (searching) "검색 지우기" else "전체 보기")
}

@Composable
fun VisitProgress(m: FieldModel, group: List<Stop>, showRegion: Boolean, searching: Boolean) {
    // A stop counts as ready only if it has a receipt, is not being corrected, has no pending or
    // rejected edit and has no entry in the model. Every other stop goes to rest.
    val (ready, rest) = group.partition {
        it.receipt.isNotEmpty() && !it.correcting && it.editStatus !in listOf("pending", "rejected") && m.entry(it) == null
    }.let { it.first to it.second }
    // The group must not be empty, because first() throws on an empty list. The saved state is
    // keyed on the round, so a group with a different round starts with fresh state.
    val state: MutableState<Boolean> = rememberSaveable(group.first().round) { newExpandedState() }
    // While searching, or when no stop is ready, every stop is listed plainly and no collapsible
    // header appears.
    if (searching || ready.isEmpty()) {
        VisitRows(m, group, showRegion)
        return
    }
    // Unfinished stops always stay visible above the header. For example, 5 stops with 3 ready
    // show 2 rows here and then a header counting 3.
    if (rest.isNotEmpty()) {
        VisitRows(m, rest, showRegion)
        Spacer(Modifier.height(6.dp))
    }
    // The same text serves as the visible hint and as the click label for accessibility services.
    val label = if (readBool(state)) "접기" else "펼치기"
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(if (readBool(state)) pale else Color.White).border(1.dp, border, RoundedCornerShape(12.dp)).clickable(onClick = { state.toggle() }, onClickLabel = label, role = Role.Button).heightIn(min = 48.dp).padding(horizontal = 12.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
        Symbol(Glyph.Check, teal, 18.dp)
        Text("수거 완료 ${ready.size}곳", Modifier.weight(1f), color = dark, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text(label, color = teal, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        Symbol(if (readBool(state)) Glyph.FoldUp else Glyph.FoldDown, teal, 17.dp)
    }
    // Ready stops are composed only while expanded, so collapsing removes their rows entirely.
    if (readBool(state)) {
        Spacer(Modifier.height(4.dp))
        VisitRows(m, ready, showRegion)
    }
}

/*
 * Renders the matching stops as one rounded, bordered white column, with a StopCard per stop keyed
 * by stop id so each row keeps its state when the list reorders. Each card is told whether its
 * name is shared by other stops on the board.
 */

@Composable
fun VisitRows(m: FieldModel, matches: List<Stop>, showRegion: Boolean) {
    // With no board, the counts stay empty and every card gets false.
    val stops = m.board?.stops
    // How many stops on the board share each name, ignoring the bracketed prefix.
    val counts = remember(stops) {
        (stops ?: emptyList()).groupingBy { it.name.substringAfter("] ").trim() }.eachCount()
    }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.White)
            .border(1.dp, Border, RoundedCornerShape(14.dp))
    ) {
        matches.forEachIndexed { i, stop ->
            key(stop.id) {
                // The first row gets no divider above it.
                if (i > 0) {
                    // A thicker divider marks the start of a new region.
                    HorizontalDivider(
                        thickness = if (matches[i - 1].regionName != stop.regionName) 5.dp else 1.dp,
                        color = Border,
                    )
                }
                // If the board holds "[A] Main" and "[B] Main", both count 2, so the flag is true;
                // a stop missing from the board counts 0.
                StopCard(m, stop, (counts[stop.name.substringAfter("] ").trim()] ?: 0) > 1, showRegion)
            }
        }
    }
}
