/*
 * Defines the app's light color scheme and shared accent colors, plus small state helpers and
 * composables for a stop's overflow menu and visit-state confirmation. Menu items close the menu
 * and write a pending choice string ("held" or "cancelled") into a shared MutableState. stopBody
 * picks its message from that choice, and stopAction's button hands it to model.changeVisit. Most
 * state access goes through the readBool/writeBool/readText/writeText wrappers.
 */
package kr.privavik.driver

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import java.io.File

/**
 * Material 3 light scheme; primary has the same value as Pri and onSurfaceVariant the same as
 * SubText, so changing one without the other makes them diverge.
 */
internal val AppColorScheme = lightColorScheme(
    primary = Color(0xFF0F6B64),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDDF3EF),
    onPrimaryContainer = Color(0xFF042C28),
    secondary = Color(0xFF526251),
    onSecondary = Color.White,
    background = Color(0xFFFBFCF9),
    onBackground = Color(0xFF101411),
    surface = Color.White,
    onSurface = Color(0xFF101411),
    surfaceVariant = Color(0xFFEEF3EF),
    onSurfaceVariant = Color(0xFF5F6B63),
    outline = Color(0xFFD8DFDA),
    outlineVariant = Color(0xFFE5EBE6),
    error = Color(0xFFBA1A1A),
    onError = Color.White,
)

/**
 * Each target platform must supply its own actual implementation of this expect declaration.
 */
expect fun initNaverMaps()

internal val Pri = Color(0xFF0F6B64)
internal val SurfaceSoft = Color(0xFFF4F8F3)
private val Border = Color(0xFFD9E6E0)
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
