/*
 * Shows the current stop as a tappable bar that opens a searchable dialog of the stops the model
 * lets the driver open. The sort puts the current stop's round first, and the search filter is
 * reapplied on every recomposition. Picking another stop switches at once when no signature ink or
 * handover name is entered; otherwise the choice is parked in pending and a confirmation dialog
 * decides. The open, pending and search values are local UI state, while the switch itself goes
 * through model.switchStop.
 */
package kr.privavik.driver

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/** 배정 수거처를 보여 주는 상단 바. 누르면 수거처를 검색해 다른 수거처로 바꿀 수 있는 목록이 열린다. */
@Composable
fun AssignedPlace(model: FieldModel, stop: Stop, onDark: Boolean = false) {
    // Controls whether the picker dialog is shown.
    var open by remember { mutableStateOf(false) }
    // A stop waiting for the driver to confirm the move; while it is non-null the AlertDialog at
    // the end is shown.
    var pending by remember { mutableStateOf<Stop?>(null) }
    // Disabled while model.busy, so the picker cannot be opened during a model operation.
    Surface(onClick = { open = true }, enabled = !model.busy, shape = RoundedCornerShape(10.dp), color = if (onDark) Color(0xFF277165) else Color(0xFFEDF5F1),
        modifier = Modifier.fillMaxWidth().semantics { contentDescription = "수거처 선택" }) {
        // When compact is true, this bar uses narrower padding, a smaller font and, on dark, a
        // tighter line height.
        val compact = largePhoneText()
        Row(Modifier.heightIn(min = 46.dp).padding(horizontal = if (compact) 6.dp else 10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // substringAfter drops everything up to the first "] "; a name without that delimiter
            // is shown whole.
            Text(stop.name.substringAfter("] "), color = if (onDark) Color.White else dark, fontWeight = FontWeight.Bold,
                fontSize = when { (!compact) -> 17.sp; onDark -> 14.sp; else -> 16.sp }, modifier = Modifier.weight(1f).padding(vertical = 4.dp),
                maxLines = if (onDark) 2 else Int.MAX_VALUE, overflow = TextOverflow.Ellipsis, lineHeight = if (onDark && compact) 18.sp else 22.sp,
                style = LocalTextStyle.current.copy(lineBreak = LineBreak.Heading))
            Text("▾", color = if (onDark) Color.White else teal, fontSize = 19.sp)
        }
    }
    if (open) Dialog(onDismissRequest = { open = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // Remembered inside the dialog content, so the search text starts empty each time the
        // dialog opens.
        var search by remember { mutableStateOf("") }
        Surface(Modifier.widthIn(max = 520.dp).fillMaxWidth().padding(horizontal = 16.dp).imePadding(), shape = RoundedCornerShape(18.dp), color = Color.White) {
            Column(Modifier.fillMaxWidth().heightIn(max = 560.dp).fillMaxHeight(0.86f).padding(14.dp)) {
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                    Text("배정 수거처", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    TextButton(onClick = { open = false }) { Text("닫기") }
                }
                PlaceSearch(search, { search = it }, Modifier.fillMaxWidth(), "단지명·주소 검색")
                // Throws IllegalStateException if the board is null when the dialog is composed.
                val stops = checkNotNull(model.board).stops
                // false sorts before true, so the current round comes first, then the other rounds
                // by number and position. With the current round at 2 and stops in rounds 1, 2 and
                // 3, the order is 2, 1, 3. Only the sort is cached; the filter runs on each
                // recomposition.
                val ordered = remember(stops, stop.round) {
                    stops.sortedWith(compareBy<Stop>({ it.round != stop.round }, { it.round }, { it.position })).byVisitRegion()
                }.filter { model.canOpen(it) && it.matchesPlace(search) }
                // The list below is still laid out when the message shows; it just has no rows.
                if (ordered.isEmpty()) Text("검색 결과가 없습니다.", Modifier.padding(12.dp))
                LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                    // Keying rows by id keeps each row's identity as the search filter adds and
                    // removes items.
                    items(ordered.size, key = { ordered[it].id }) { index -> val place = ordered[index]; val selected = place.id == stop.id
                        val draft = !selected && model.hasDraft(place)
                        // The dialog closes first. Tapping the current stop does nothing more. The
                        // switch skips confirmation only when ink is null and handoverName is
                        // blank.
                        Surface(onClick = { open = false; if (!selected) if (model.ink == null && model.handoverName.isBlank()) model.switchStop(place) else pending = place },
                            color = if (selected) pale else Color.White) {
                            Column(Modifier.fillMaxWidth().padding(10.dp)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(place.name.substringAfter("] "), color = dark, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                                    if (selected || draft) Text(if (selected) "선택 중" else "입력 중", color = if (selected) teal else Color(0xFF194D85), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                }
                                val detail = place.address.ifBlank { place.area }
                                // Stops from another round show work, day and vehicle so rounds
                                // can be told apart. Self-pickup stops omit the box count. Blank
                                // parts are dropped before joining.
                                val shown = if (place.round != stop.round) listOf(place.workName, place.dayTitle, place.vehicle, detail)
                                else if (place.selfPickup) listOf(detail) else listOf(detail, "수거함 ${place.sites}개")
                                Text(shown.filter { it.isNotBlank() }.joinToString(" · "), color = slate, fontSize = 13.sp, lineHeight = 18.sp)
                            }
                        }; HorizontalDivider(color = border)
                    }
                }
            }
        }
    }
    pending?.let { selected -> AlertDialog(onDismissRequest = { pending = null }, title = { Text("현재 입력을 이동할까요?") },
        text = { Text(buildString { append(selected.name.substringAfter("] ")); append("로 이동합니다. "); if (model.form.hasInput) append("수량은 유지됩니다. ")
            append(if (model.hasSavedInk) "서명은 이 단지로 돌아와 복구할 수 있습니다." else "입력한 인계자 이름은 지워집니다.") }) },
        confirmButton = { TextButton(onClick = { pending = null; model.switchStop(selected) }) { Text("이동") } },
        dismissButton = { TextButton(onClick = { pending = null }) { Text("취소") } }) }
}
