/*
 * Backs a collection screen where the quantity of each product is kept per site within a stop.
 * Small helpers read and write MutableState flags for the prompt, dropdown, search and cancel UI.
 * The change, choose and finishRemove actions read model.form and model.lines, work out the new
 * rows, and push a new VisitDraft through model.update. A removal records a QuantityUndo that
 * holds the draft to go back to. The composables render the edit confirmation, and the save button
 * closes the prompt before it calls model.saveEdit.
 */
package kr.privavik.driver

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

private fun isPromptShown(state: MutableState<Boolean>) = state.value

private fun setPromptShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun newTextState(value: String) = mutableStateOf(value)

private fun textOf(state: MutableState<String>) = state.value

fun dismissPrompt(state: MutableState<Boolean>) {
    setPromptShown(state, false)
}

fun searchStateOf(draft: VisitDraft) = mutableStateOf(draft.search)

private fun searchTextOf(state: MutableState<String>) = state.value

private fun selectedProductOf(state: MutableState<Product?>) = state.value

private fun undoOf(state: MutableState<QuantityUndo?>) = state.value

private fun isDropdownOpen(state: MutableState<Boolean>) = state.value

private fun setDropdownOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun newFlagState() = mutableStateOf(false)

private fun isSearchActive(state: MutableState<Boolean>) = state.value

private fun setSearchActive(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun closeDropdown(state: MutableState<Boolean>) {
    setDropdownOpen(state, false)
}

private fun cancelSelection(
    draft: VisitDraft,
    model: FieldModel,
    state: MutableState<Product?>,
) {
    // The local selection is always cleared, but the model is only updated when the draft still
    // has a product selected.
    setSelectedProduct(state, null)
    if (draft.selected != null) {
        model.update(draft.copy(currentItem = "", selected = null, search = ""))
    }
}

fun change(
    editable: Boolean,
    model: FieldModel,
    site: Int,
    focus: FocusManager,
    haptic: HapticFeedback,
    undoState: MutableState<QuantityUndo?>,
    product: Product,
    delta: Int = 0,
    custom: Int? = null,
) {
    // Nothing happens while the screen is read-only or the model is busy, and only the site
    // currently in the form can be changed.
    if (!editable || model.busy) return
    if (site != model.form.site) return
    val lines = model.lines
    // index is -1 when the product has no line at this site yet.
    val index = lines.indexOfFirst { it.site == site && it.item.id == product.id }
    // custom overrides delta. For example, an existing qty of 3 with delta +1 gives 4, while a
    // missing line with delta -1 gives -1, which the next check rejects.
    val target = custom ?: (lines.getOrNull(index)?.qty ?: 0) + delta
    // Quantities stay within 0..9999. A new line is refused once 500 lines exist, but existing
    // lines can still be edited at that limit.
    if (target !in 0..9999 || (index < 0 && lines.size >= 500)) return
    focus.clearFocus()
    val current = lines.getOrNull(index)?.qty ?: 0
    // An unchanged quantity gives no haptic feedback and records no undo. It only clears a
    // leftover selection.
    if (target == current) {
        if (model.form.selected != null) {
            model.update(model.form.copy(currentItem = "", selected = null, search = ""))
        }
        return
    }
    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    val rows = lines.toMutableList()
    var undo: QuantityUndo? = null
    // A quantity of zero removes the line and offers an undo
    if (target == 0) {
        // Reaching here with target 0 means current was nonzero, so the line exists and index is
        // at least 0.
        val removed = rows.removeAt(index)
        undo = QuantityUndo(
            draft = model.form.copy(currentItem = "", selected = null, search = ""),
            text = "${site}번 · ${getTileName(product)} ${removed.qty}대 삭제",
        )
    }
    else if (index < 0) rows.add(Line(site, product, target))
    else rows[index] = Line(site, product, target)
    // undo stays null unless this call removed a line.
    setUndo(undoState, undo)
    // A positive quantity remembers the product for the site. Zero with other lines left at the
    // site stores an empty string, and zero with none left drops the site key.
    val items = when {
        target > 0 -> model.form.lastItems + (site to product.id)
        rows.any { it.site == site } -> model.form.lastItems + (site to "")
        else -> model.form.lastItems - site
    }
    // A new VisitDraft is built here, so form fields that are not passed, such as the selection
    // and search, are not carried over.
    model.update(
        VisitDraft(
            lines = rows,
            site = site,
            lastItems = items,
        ),
    )
}

fun confirmQuantity(
    product: Product,
    editable: Boolean,
    model: FieldModel,
    site: Int,
    focus: FocusManager,
    haptic: HapticFeedback,
    undoState: MutableState<QuantityUndo?>,
    selectionState: MutableState<Product?>,
    target: Int,
) {
    change(
        editable = editable,
        model = model,
        site = site,
        focus = focus,
        haptic = haptic,
        undoState = undoState,
        product = product,
        custom = target,
    )
    // The selection is cleared even when change returned without doing anything.
    setSelectedProduct(selectionState, null)
}

private fun closeSearch(
    focus: FocusManager,
    textState: MutableState<String>,
    searchState: MutableState<Boolean>,
) {
    setSearchText(textState, "")
    setSearchActive(searchState, false)
    focus.clearFocus()
}

fun choose(
    model: FieldModel,
    current: Int,
    stop: Stop,
    focus: FocusManager,
    textState: MutableState<String>,
    searchState: MutableState<Boolean>,
    measured: Boolean,
    category: MutableState<String>,
    value: Int,
) {
    // The target site must lie in 1..stop.sites and differ from the current one.
    if (model.busy || value == current || value !in 1..stop.sites) return
    val draft = model.form.copy(site = value)
    model.update(draft)
    closeSearch(focus, textState, searchState)
    // The category is recomputed from the draft that now holds the new site.
    setCategoryText(category, resumeCategory(measured, draft))
}

fun finishRemove(
    rows: List<Line>,
    draft: VisitDraft,
    site: Int,
    model: FieldModel,
    undoState: MutableState<QuantityUndo?>,
    dropdownState: MutableState<Boolean>,
    focus: FocusManager,
    searchState: MutableState<String>,
    searchActive: MutableState<Boolean>,
    all: Boolean,
) {
    // The removed quantity is summed over every site when all is set, otherwise over just this
    // site.
    val qty = rows.filter { all || it.site == site }.sumOf { it.qty }
    val text = when {
        // The zero confirmation takes precedence over both removal messages.
        draft.zero -> "수거 0대 확인 취소"
        all -> "단지 전체 ${qty}대 삭제"
        else -> "${site}번 수거함 ${qty}대 삭제"
    }
    // The undo keeps the draft that was passed in, so the state before removal can be restored.
    setUndo(undoState, QuantityUndo(draft, text))
    model.update(
        if (all) {
            // Removing everything leaves a draft that holds only the site.
            VisitDraft(site = site)
        } else {
            VisitDraft(
                lines = rows.filter { it.site != site },
                site = site,
                lastItems = draft.lastItems - site,
            )
        },
    )
    setDropdownOpen(dropdownState, false)
    closeSearch(focus, searchState, searchActive)
}

fun newSearchHasText(state: MutableState<String>) =
    mutableStateOf(searchTextOf(state).isNotEmpty())

private fun isCancelShown(state: MutableState<Boolean>) = state.value

private fun setCancelShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
private fun stopPrompt(stop: Stop) {
    Text(if (stop.measured) "수정 요청을 보낼까요?" else "수거 내역을 수정할까요?")
}

@Composable
private fun changePreview(stop: Stop, rows: List<Line>) {
    // differences is recomputed only when rows or stop change.
    val changes = remember(rows, stop) { differences(stop.collected, rows) }
    ChangePreview(
        stop,
        changes,
        if (stop.measured) "사무실 승인 후 반영됩니다." else "저장하면 사무실에 바로 반영됩니다.",
    )
}

@Composable
private fun saveButton(
    model: FieldModel,
    state: MutableState<Boolean>,
    stop: Stop,
) {
    TextButton(
        onClick = {
            setPromptShown(state, false)
            model.saveEdit()
        },
    ) { Text(if (stop.measured) "요청 보내기" else "수정 확정") }
}

@Composable
private fun clearButton(state: MutableState<Boolean>) {
    TextButton(onClick = { setPromptShown(state, false) }) { Text("취소") }
}

private fun resumeCategory(measured: Boolean, draft: VisitDraft): String {
    // Measured stops always resume with a fixed category. A null or blank current item gives the
    // default group, and an item missing from appliances gives the catch-all.
    if (measured) return "선택"
    val item = draft.currentItem?.takeIf(String::isNotBlank) ?: return "일반(라)"
    return appliances[item]?.group ?: "전체"
}

fun closeCancel(state: MutableState<Boolean>) {
    setCancelShown(state, false)
}
