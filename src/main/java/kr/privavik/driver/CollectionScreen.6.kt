/*
 * Renders the bottom panel of one stop's collection screen in Compose and routes every edit
 * through FieldModel calls keyed by stopIndex. It reads and writes three MutableState holders
 * owned by the caller: the pending undo record, the product picked for direct quantity entry, and
 * the confirm-dialog flag. A plus or minus tap returns an undo record that is stored in undoState.
 * Tapping the undo button clears that record and hands it back to model.undoQuantity. The confirm
 * button's action and label both depend on finishing, then reopening, and both it and the undo
 * button are disabled while model.busy is true.
 */
package kr.privavik.driver

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Subtle is only an alias for Slate, so the secondary text here shares one color, and Corner is
 * shared by the undo bar background and the confirm button.
 */
private val Subtle = Slate
private val Corner = RoundedCornerShape(14.dp)

// Bottom panel of the collection screen: undo bar, the selected line's quantity
// editor, the stop summary and the confirm button.
@Composable
private fun CollectionPanel(
    lines: List<Line>,
    editable: Boolean,
    line: Line?,
    undoState: MutableState<QuantityUndo?>,
    model: FieldModel,
    stopIndex: Int,
    manager: FocusManager,
    feedback: HapticFeedback,
    stop: Stop,
    quantityTargetState: MutableState<Product?>,
    draft: VisitDraft,
    finishing: Boolean,
    reopening: Boolean,
    onDone: () -> Unit,
    narrow: Boolean,
    confirmState: MutableState<Boolean>,
) {
    // Delegating with `by` makes each assignment below write through to state the caller owns, so
    // the caller observes undo, target and dialog changes and recomposes.
    var undo by undoState
    var quantityTarget by quantityTargetState
    var confirmOpen by confirmState

    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
        // The notice appears once the list reaches 500 lines, but nothing in this panel blocks
        // further additions.
        if (lines.size >= 500) {
            Text("최대 500건까지 입력할 수 있어요.", color = Subtle)
        }
        // Undo bar for the last quantity change.
        undo?.let { pending ->
            Row(
                Modifier.fillMaxWidth()
                    .background(Color(0xFFFFF3DE), Corner)
                    .padding(start = 12.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A polite live region makes accessibility services announce each new undo message
                // without interrupting current speech.
                Text(
                    pending.message,
                    modifier = Modifier.weight(1f).semantics { liveRegion = LiveRegionMode.Polite },
                    color = Color(0xFF764516),
                    fontSize = 14.sp,
                    lineHeight = 18.sp
                )
                // The record is cleared before model.undoQuantity runs, so the bar disappears at
                // once and a second tap cannot apply the same record again.
                TextButton(
                    onClick = {
                        undo = null
                        model.undoQuantity(stopIndex, pending)
                    },
                    enabled = !model.busy
                ) { Text("되돌리기") }
            }
        }

        if (editable) {
            // The editor appears only when the stop is editable and a line is selected, and a null
            // line hides it entirely.
            line?.let { line ->
                val item = line.item
                Row(
                    Modifier.fillMaxWidth().padding(bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        // Self-pickup stops show the work name, and other stops show line.site
                        // with a suffix.
                        Text(
                            if (stop.selfPickup) stop.workName else "${line.site}번 수거함",
                            color = Subtle,
                            fontSize = 12.sp,
                            lineHeight = 15.sp
                        )
                        Text(
                            item.tileName,
                            color = Dark,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 3
                        )
                    }
                    // The tap clears focus, plays a haptic, and then stores the returned record,
                    // replacing any earlier one, so the bar can only undo the most recent change.
                    // The third argument is always true, so any lower bound is left to
                    // model.changeQuantity.
                    QuantityButton("−", "${item.name} 한 대 빼기", true) {
                        if (editable) {
                            manager.clearFocus()
                            feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            undo = model.changeQuantity(stopIndex, item, -1)
                        }
                    }
                    // Tapping the count only sets quantityTarget to this item, and the caller
                    // decides what to open for it.
                    Box(
                        Modifier.width(72.dp)
                            .heightIn(min = 48.dp)
                            .clickable { quantityTarget = item }
                            .semantics { contentDescription = item.name },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            "${line.qty}대",
                            color = Dark,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Black
                        )
                    }
                    // The third argument is line.qty < 9999, so a quantity of 9998 passes true and
                    // 9999 passes false.
                    QuantityButton("+", "${item.name} 한 대 더하기", line.qty < 9999) {
                        if (editable) {
                            manager.clearFocus()
                            feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            undo = model.changeQuantity(stopIndex, item, 1)
                        }
                    }
                }
            }
        }

        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The read-only label is chosen in order: a pending edit status first, then
            // correcting, and otherwise the closed view.
            if (!editable) {
                Text(
                    if (stop.editStatus == "pending") "현재 합계 ${stop.units}대"
                    else if (stop.correcting) "정정 대기 · ${stop.units}대"
                    else "마감 · 열람 전용",
                    Modifier.weight(1f),
                    color = Slate
                )
            } else if (lines.isEmpty()) {
                // The whole row is the toggle target and the Checkbox has no handler of its own,
                // so a tap anywhere toggles it and accessibility sees a single checkbox. Toggling
                // also drops any pending undo.
                Row(
                    Modifier.weight(1f)
                        .heightIn(min = 48.dp)
                        .toggleable(value = draft.zero, role = Role.Checkbox) { checked ->
                            undo = null
                            model.setZero(stopIndex, draft, checked)
                        },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Checkbox(
                        checked = draft.zero,
                        onCheckedChange = null,
                        modifier = Modifier.padding(end = 5.dp)
                    )
                    // On narrow layouts the longer label is split across two lines.
                    Text(
                        if (stop.selfPickup) "회수 0대 확인"
                        else if (narrow) "모든 수거함\n0대 확인"
                        else "모든 수거함 0대 확인",
                        fontSize = 13.sp,
                        lineHeight = 17.sp
                    )
                }
            } else {
                Column(Modifier.weight(1f)) {
                    // Items are counted by distinct item id, while the total sums qty. For
                    // example, ids A, A and B with quantities 2, 1 and 3 show 2 items and 6 units.
                    Text(
                        "단지 전체  ${lines.map { it.item.id }.distinct().size}품목",
                        color = Subtle,
                        fontSize = 13.sp,
                        lineHeight = 16.sp
                    )
                    Text(
                        "총 ${lines.sumOf { it.qty }}대",
                        color = Teal,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Black
                    )
                }
            }
            // When finishing, the button only opens the confirm dialog through confirmState. It is
            // enabled only when the model is not busy and the stop is read-only, has lines, or has
            // zero confirmed. For example, an editable stop with no lines and zero unchecked stays
            // disabled.
            Button(
                onClick = {
                    when {
                        finishing -> confirmOpen = true
                        reopening -> model.requestCorrection()
                        else -> onDone()
                    }
                },
                modifier = Modifier.widthIn(min = 118.dp).heightIn(min = 50.dp),
                enabled = !model.busy && (!editable || lines.isNotEmpty() || draft.zero),
                shape = Corner,
                contentPadding = PaddingValues(horizontal = 12.dp)
            ) {
                // The label follows the same precedence as onClick, so the text always matches the
                // action taken, with selfPickup affecting only the wording.
                Text(
                    when {
                        finishing -> "완료"
                        reopening -> "정정"
                        stop.selfPickup -> "회수 확인"
                        else -> "저장"
                    },
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
