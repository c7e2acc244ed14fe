/*
 * Builds the parts of a quantity-collection screen in Compose: plus and minus buttons that pass a
 * step of one to change, an undo that brings back a saved draft, a zero toggle, a confirm button
 * whose action and label follow the same three-way choice, and a dialog that clears quantities.
 * Edits go to FieldModel.update as a new VisitDraft. restoreUndo and toggleZero clear the shared
 * undo MutableState, so an older snapshot cannot be applied over a newer draft.
 */
package kr.privavik.driver

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Soft = pale
private val Subtle = slate

/**
 * One rounded shape, used here by QuantityButton.
 */
private val Corner = RoundedCornerShape(14.dp)

/**
 * Polite mode lets accessibility services read out changes to the marked node without cutting off
 * speech already in progress.
 */
private fun SemanticsPropertyReceiver.announceLiveRegion() { liveRegion = LiveRegionMode.Polite }

/** 적용된 증감을 되돌린다. 이 되돌림이 아직 최신이고 같은 현장일 때만 적용한다. */
private fun restoreUndo(undo: QuantityUndo, model: FieldModel, site: Int, state: MutableState<QuantityUndo?>) {
    // Both checks stop a stale undo. The state must still hold this exact snapshot, and the form
    // must still be on the site the caller passed; otherwise nothing changes.
    if (readUndo(state) == undo && model.form.site == site) {
        val items =
            undo.draft.lastItems + (model.form.lastItems - undo.draft.site)
        model.update(undo.draft.copy(site = site, lastItems = items))
        // Clearing the state after applying means a second tap on the same undo finds readUndo no
        // longer equal, and it does nothing.
        setUndo(state, null)
    }
}

/** 수량을 1 줄인다. */
private fun decreaseQuantity(
    product: Product,
    onItems: Boolean,
    model: FieldModel,
    site: Int,
    focus: FocusManager,
    haptic: HapticFeedback,
    undoRef: MutableState<QuantityUndo?>,
) = change(onItems, model, site, focus, haptic, undoRef, product, -1)

private fun selectProduct(product: Product, selected: MutableState<Product?>) =
    setProduct(selected, product)

/**
 * The screen-reader label names the product, so each product's quantity control can be told apart
 * from the others.
 */
private fun productDescription(product: Product, description: SemanticsPropertyReceiver) {
    description.contentDescription = "${product.name} 수량 변경"
}

/**
 * Mirrors decreaseQuantity with a step of +1, and hands every argument unchanged to change.
 */
private fun increaseQuantity(
    product: Product,
    onItems: Boolean,
    model: FieldModel,
    site: Int,
    focus: FocusManager,
    haptic: HapticFeedback,
    undoRef: MutableState<QuantityUndo?>,
) = change(onItems, model, site, focus, haptic, undoRef, product, +1)

private fun toggleZero(
    model: FieldModel,
    drafted: VisitDraft,
    site: Int,
    undoRef: MutableState<QuantityUndo?>,
) {
    // The undo is dropped first because its snapshot holds quantities that the new draft no longer
    // has.
    setUndo(undoRef, null)
    // Only the flipped zero flag and site go into the new VisitDraft, and nothing else from
    // drafted is carried over.
    model.update(VisitDraft(zero = !drafted.zero, site = site))
}

private fun handleConfirm(
    onItems: Boolean,
    model: FieldModel,
    leaving: Boolean,
    onDone: () -> Unit,
    resetPending: MutableState<Boolean>,
) {
    // The branches are tested in order. Outside the item list it sets model.inItems to false. In
    // the list but not leaving, it calls onDone. Only when both hold does it raise the reset
    // confirmation through resetPending. confirmLabel picks its text with the same two tests.
    when {
        !onItems -> model.inItems = false
        !leaving -> onDone()
        else -> setConfirmVisible(resetPending, true)
    }
}

@Composable
private fun RowScope.confirmLabel(onItems: Boolean, leaving: Boolean, stop: Stop) {
    IconText(
        Glyph.Check,
        when {
            !onItems -> "수량 확인"
            !leaving -> "닫기"
            // When leaving, stop.measured chooses between requesting a change and saving it.
            stop.measured -> "수정 요청"
            else -> "수정 저장"
        },
        strong = true,
    )
}

@Composable
private fun QuantityButton(label: String, description: String, enabled: Boolean, action: () -> Unit) {
    // A fixed 48 dp square. A disabled button keeps the same background and only dims its label to
    // Subtle.
    Surface(
        action,
        modifier = Modifier
            .size(48.dp)
            .semantics { contentDescription = description },
        enabled = enabled,
        shape = Corner,
        color = Soft,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(label, fontSize = 24.sp, color = if (enabled) teal else Subtle)
        }
    }
}

@Composable
private fun ResetQuantities(
    stop: Stop,
    form: VisitDraft,
    dismiss: () -> Unit,
    clear: (Boolean) -> Unit,
) {
    // 현재 탭의 수량 합계와 전체 수량 합계.
    val tabCount = form.lines.filter { it.site == form.site }.sumOf { it.qty }
    // With 3 units at the current site and 2 elsewhere, tabCount is 3 and allCount is 5, so the
    // checkbox text shows 2 for the other tabs.
    val allCount = form.lines.sumOf { it.qty }
    // 현장이 하나뿐이거나 수량 없음 상태면 처음부터 다른 탭도 함께 초기화한다.
    val includeOther = remember { mutableStateOf(stop.sites == 1 || form.zero) }
    AlertDialog(
        dismiss,
        {
            // Clear can be pressed when other tabs are included or the current tab has any
            // quantity. clear receives the checkbox value.
            Button(
                onClick = { clear(readFlag(includeOther)) },
                enabled = includeOther.value || tabCount > 0,
            ) { IconText(Glyph.Reset, "현재 탭만 초기화", danger = true) }
        },
        dismissButton = { GhostButton({ dismiss() }) { IconText(Glyph.Close, "취소") } },
        title = { Text("수량 초기화") },
        text = {
            Column {
                Text(
                    "할당별로 따로 입력한 수량이 떨어질 수 있습니다. 되돌릴 수 없습니다.",
                    style = MaterialTheme.typography.bodySmall,
                )
                if (stop.sites > 1) {
                    // The whole row is clickable and the Checkbox has no handler of its own, so a
                    // tap on the box or the text flips includeOther once.
                    Column(Modifier.clickable { setFlag(includeOther, !includeOther.value) }) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(includeOther.value, onCheckedChange = null)
                            Text("다른 탭(${allCount - tabCount}개)도 함께 초기화")
                        }
                    }
                }
            }
        },
    )
}

/**
 * readFlag and setFlag read and write the dialog's includeOther flag.
 */
private fun readFlag(state: MutableState<Boolean>) = state.value

private fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
