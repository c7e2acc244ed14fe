/*
 * Builds the collection-entry screen for one stop: a coloured header with status badges, a
 * category bar, a searchable product grid and a controls pane. Quantities come from the shared
 * form lines, filtered to the form's current site. Every change made from the grid, the quantity
 * editor, quick-add or reset goes through the model and is followed by save(m). The order-settings
 * screen and the quantity editor each replace the whole screen by returning early, while the reset
 * and save-confirmation dialogs are drawn over it.
 */
package kr.privavik.driver

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.coerceIn
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.text.substringAfter

private val Soft = Pale
private val Edge = Border
private val Subtle = Slate
private val Corner = RoundedCornerShape(14.dp)

@Composable
fun CollectionScreen(m: FieldModel, s: Stop, back: () -> Unit) {
    val form = m.form
    val lines = form.lines
    val site = form.site
    // Maps product id to quantity for lines at the current site only; if two lines share an id,
    // associate keeps the later one.
    val qty = lines.filter { it.site == site }.associate { it.item.id to it.qty }
    // The board must already be loaded when this screen is shown, because the !! throws on null.
    val products = m.board!!.products
    val focus = LocalFocusManager.current
    // fin means the stop already has a receipt, and live is false only when it is both finished
    // and read-only, so an unfinished stop can always be edited; for example fin=true with
    // readOnly=false still gives live=true.
    val fin = s.receipt.isNotEmpty(); val live = !(fin && s.readOnly)
    // Comparing as sets ignores line order and duplicates, so only a real difference from the
    // collected lines counts as an edit.
    val edited = fin && lines.toSet() != s.collected.toSet()
    var confirming by remember { mutableStateOf(false) }
    // 수거 전 검색어가 남아 있으면 '전체' 분류에서 시작합니다.
    val start = if (!fin && form.search.isNotBlank()) "전체" else resumeCategory(fin, form)
    // The start value is used only on first composition or restore; later changes to the form do
    // not move the selected category.
    var category by rememberSaveable { mutableStateOf(start) }
    // Confirming closes the dialog before submitReceipt runs; dismissing or pressing 닫기 only
    // closes it and submits nothing.
    if (confirming) { AlertDialog(onDismissRequest = { confirming = false }, confirmButton = { Box(modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(Ink).clickable { confirming = false; submitReceipt(m, s) }.padding(horizontal = 20.dp, vertical = 10.dp)) {Text("예, 저장하겠습니다", Modifier, Color.White, 13.sp, fontWeight = FontWeight.Bold)} }, dismissButton = { TextButton(onClick = { confirming = false }) {Text("닫기", Modifier, Slate, 13.sp, fontWeight = FontWeight.Medium)} }, title = { Text("수거량을 저장하시겠습니까?", Modifier, Ink, 16.sp, fontWeight = FontWeight.ExtraBold) }, text = { Text("${s.name} 수거정보가\n지회결재 후(전표 생성) 등재 및 수납/미수금이 정산될 예정입니다.\n(결재 이후 수거량 수정 시 취소섬유 패널티가 적용됩니다.)\n수량을 확인하신 후 저장해주시기 바랍니다.", Modifier, Slate, 12.5.sp, fontWeight = FontWeight.Medium, lineHeight = 18.sp) }) }
    var search by rememberSaveable { mutableStateOf(form.search) }
    var editing by remember { mutableStateOf(form.selected) }
    val grid = rememberLazyGridState()
    val current = form.currentItem
    // Holds the id of the last product changed, for highlighting; keyed on the stop, so it clears
    // when another stop is opened.
    var flash by remember(s.id) { mutableStateOf<String?>(null) }
    var resetting by remember { mutableStateOf(false) }
    // A search restored from the form starts in search-all mode.
    var searchAll by rememberSaveable { mutableStateOf(search.isNotBlank()) }
    // 전체 검색 중에는 고른 분류와 상관없이 '전체'에서 찾습니다.
    val cat = if (searchAll) "전체" else category
    var ordering by rememberSaveable(s.id) { mutableStateOf(false) }
    // While ordering is true, the settings screen replaces everything below, and its callback
    // clears the flag to return.
    if (ordering) {
        val order = remember(m.layoutOwner) { ProductOrder(m.getApplication(), m.layoutOwner) }
        OrderSettings(products, order, cat) { ordering = false }
        return
    }
    // 선택 uses the raw product list, since the filter below keeps only products with a quantity;
    // other categories load the stored order for that category's group.
    val ordered = remember(products, m.layoutOwner, cat) { if (cat == "선택") products else ProductOrder(m.getApplication(), m.layoutOwner).load(cat, productGroup(products, cat)) }
    // All spaces are removed, so typing 40 단 searches for 40단.
    val term = search.trim().replace(" ", "")
    // In 선택 a product passes only if it has a line at this site; in every category it must also
    // match the search term.
    val found = ordered.filter { (cat != "선택" || it.id in qty) && it.matchesSearch(term) }
    // Used as the highlight fallback: the last line at this site for the form's current item, and
    // only when that item is visible in the filtered list.
    val focusLine = lines.lastOrNull { it.site == site && it.item.id == current && found.any { p -> p.id == current } }
    // Jumps the grid back to the top whenever the category, the raw search text or the site
    // changes.
    LaunchedEffect(cat, search, site) { grid.scrollToItem(0) }
    val haptic = LocalHapticFeedback.current
    editing?.let { p ->
        fun cancel() { editing = null }
        // Self-pickup stops pass site 0 to the editor instead of the form's site; the starting
        // value is this site's quantity, or 0 if there is none.
        Quantity(p, if (s.selfPickup) 0 else site, qty[p.id] ?: 0, form.qty, ::cancel) { n ->
            if (live) {
                // The new quantity is applied first; only after that is the editor closed, focus
                // cleared and the form persisted.
                m.setQuantity(p, site, n); haptic.performHapticFeedback(HapticFeedbackType.Confirm); flash = p.id; editing = null
                focus.clearFocus(); save(m)
            }
        }
        return
    }
    if (resetting) {
        ResetQuantities(s, form, { resetting = false }) { keep ->
            m.update(form.resetSynchronized(site, keep))
            // After the reset, the highlight, search text and search-all mode are cleared so that
            // the grid shows the chosen category again.
            resetting = false; flash = null; search = ""; searchAll = false; focus.clearFocus(); save(m)
        }
    }
    // The header colour tells self-pickup stops apart from ordinary ones.
    Surface(color = Color(if (s.selfPickup) 0xFF214E83 else 0xFF125A50), contentColor = Color.White) { Column(Modifier.statusBarsPadding().padding(horizontal = 16.dp, vertical = 11.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("←", Modifier.clip(CircleShape).clickable { focus.clearFocus(); back() }.padding(end = 10.dp), Color.White, 20.sp, fontWeight = FontWeight.Bold)
            Text(s.name, Modifier.weight(1f).clickable(onClick = { focus.clearFocus() }), Color.White, 20.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The reset chip appears only when editing is allowed and this site already has at
            // least one line.
            if (live && lines.any { it.site == form.site }) Text("초기화", Modifier.padding(start = 5.dp).clip(CircleShape).background(Color.White.copy(.22f)).clickable { resetting = true }.padding(horizontal = 9.dp, vertical = 3.dp), Color.White, 11.sp, fontWeight = FontWeight.ExtraBold)
            Text(if (fin) "수정중" else "미수거", Modifier.padding(start = 8.dp, end = 6.dp).clip(CircleShape).background(Color.White.copy(.20f)).padding(horizontal = 9.dp, vertical = 5.dp), Color.White, 13.sp, fontWeight = FontWeight.Medium)
        }
        // The second badge reads 미수거 when unfinished with no lines here, 임시저장 when unfinished with
        // lines, 결재 중 when finished and read-only, and 수정중 otherwise.
        Row(verticalAlignment = Alignment.CenterVertically) { Text(s.address, Modifier.weight(1f), Color.White, 12.5.sp, fontWeight = FontWeight.Medium, maxLines = 2, overflow = TextOverflow.MiddleEllipsis); Text(if (!fin && lines.none { it.site == form.site }) "미수거" else if (!fin) "임시저장" else if (s.readOnly) "결재 중" else "수정중", Modifier.padding(start = 8.dp).clip(CircleShape).background(Color.White.copy(.20f)).padding(horizontal = 9.dp, vertical = 5.dp), Color.White, 11.sp, fontWeight = FontWeight.Medium) }
    }}
    // Shown only for a finished stop with no local edits whose edit request is pending or
    // rejected.
    if (fin && !edited && (s.editStatus == "pending" || s.editStatus == "rejected")) RequestStatus(s)
    // The left pane is 44% of the width, clamped to 340–560dp: 900dp gives 396dp, and 1400dp gives
    // 616dp, clamped to 560dp.
    BoxWithConstraints(Modifier.fillMaxSize()) { val panel = maxWidth >= 720.dp; val left = (maxWidth * .44f).coerceIn(340.dp, 560.dp)
        // Every category choice also turns off search-all, so the chosen category takes effect
        // even while a search term remains.
        val chrome: @Composable () -> Unit = { CategoryBar(cat == "전체", cat == "선택", { category = "전체"; searchAll = false; focus.clearFocus() }, { category = "선택"; searchAll = false; focus.clearFocus() }, { category = it; searchAll = false; focus.clearFocus() }, { ordering = true }) }
        val searchField: @Composable (Modifier) -> Unit = { editingModifier -> TextField(value = search, onValueChange = { text -> search = text }, modifier = editingModifier.padding(horizontal = 10.dp, vertical = 2.dp), placeholder = { Text(if (fin) "품목명, 섬유루프(코드), 1500A, KIT, 삼공, 40단" else "수거 시작 후 상품 검색를\n할 수 있습니다.", Modifier, Slate, 11.sp, fontWeight = FontWeight.Medium) }, singleLine = true, textStyle = TextStyle(Ink, 12.sp, FontWeight.Bold), colors = TextFieldDefaults.colors(focusedContainerColor = Color.White, unfocusedContainerColor = Color.White, focusedIndicatorColor = Mint, unfocusedIndicatorColor = Edge, focusedTextColor = Ink, unfocusedTextColor = Ink, cursorColor = Mint), shape = RoundedCornerShape(9.dp), keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done), keyboardActions = KeyboardActions(onDone = { focus.clearFocus() })) }
        // flash takes priority over focusLine for the highlight. The step buttons set the site's
        // quantity one up or down through m.q. Tapping the active chip clears the search, and search-all follows whether any
        // search text is left.
        val cells: @Composable (Modifier) -> Unit = { modifier -> CellGrid(found, qty, grid, flash ?: focusLine?.item?.id, fin, onTap = { product -> if (live) { editing = product; haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove); focus.clearFocus() } }, onQty = { product, up, _ -> if (live) { m.setQuantity(product, site, (qty[product.id] ?: 0) + if (up) 1 else -1); haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove); focus.clearFocus(); save(m); flash = product.id } }, onChip = { tag -> search = if (search == tag) "" else tag; searchAll = search.isNotBlank(); haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove) }, modifier = modifier) }
        // Finish saves the form and opens the confirmation dialog; the receipt is submitted only
        // from that dialog.
        val controls: @Composable (Modifier) -> Unit = { modifier -> Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) { searchField(Modifier.fillMaxWidth()); Controls(fin, live, edited, onFinish = { confirming = true; save(m) }, onQuickAdd = { product, amount -> m.quick(product, site, amount); haptic.performHapticFeedback(HapticFeedbackType.Confirm); save(m); flash = product.id }, onBack = back, modifier = Modifier) } }
        // Wide screens put the category bar and grid on the left and the controls on the right,
        // with a 1dp divider between them; narrow screens stack all three.
        if (panel) Row(Modifier.fillMaxSize()) { Box(Modifier.widthIn(max = left).fillMaxHeight()) { Column(Modifier.fillMaxSize()) { chrome(); cells(Modifier.weight(1f)) } }
            Box(Modifier.width(1.dp).fillMaxHeight().background(Edge)); controls(Modifier.widthIn(min = 300.dp).fillMaxHeight().background(if (live) Color.White else Color(0xFFF1F5F9)).padding(10.dp)) } else Column(Modifier.fillMaxSize()) { chrome(); cells(Modifier.weight(1f).background(Color.White)); controls(Modifier.fillMaxWidth().background(if (live) Color.White else Color(0xFFF1F5F9)).padding(10.dp)) }
    }
}

/*
 * Backs a collection screen where the quantity of each product is kept per site within a stop.
 * Small helpers read and write MutableState flags for the prompt, dropdown, search and cancel UI.
 * The change, choose and finishRemove actions read model.form and model.lines, work out the new
 * rows, and push a new VisitDraft through model.update. A removal records a QuantityUndo that
 * holds the draft to go back to. The composables render the edit confirmation, and the save button
 * closes the prompt before it calls model.saveEdit.
 */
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
    state.value = null
    if (draft.selected != null) {
        model.update(draft.copy(lastItems = draft.lastItems + (draft.site to ""), selected = null, search = ""))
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
            model.update(model.form.copy(lastItems = model.form.lastItems + (model.form.site to ""), selected = null, search = ""))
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
            draft = model.form.copy(lastItems = model.form.lastItems + (model.form.site to ""), selected = null, search = ""),
            message = "${site}번 · ${product.tileName} ${removed.qty}대 삭제",
        )
    }
    else if (index < 0) rows.add(Line(site, product, target))
    else rows[index] = Line(site, product, target)
    // undo stays null unless this call removed a line.
    undoState.value = undo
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
    selectionState.value = null
}

private fun closeSearch(
    focus: FocusManager,
    textState: MutableState<String>,
    searchState: MutableState<Boolean>,
) {
    textState.value = ""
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
    category.value = resumeCategory(measured, draft)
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
    undoState.value = QuantityUndo(draft, text)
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

/*
 * Draws the collection screen's top bar as a single row: a back button, a title area and an
 * optional reset button. The caller supplies the back callback and the askReset state, so the bar
 * only reports user intent and does no navigation or resetting itself. The title area shows either
 * a status heading built from the stop name or the assigned place, depending on showStatus.
 */
// Top bar of the collection screen: a back button, the status label or assigned place,
// and the reset button.
@Composable
private fun TopBarContent(model: FieldModel,
    stop: Stop,
    showStatus: Boolean,
    draft: VisitDraft,
    lines: List<CollectionLine>,
    showReset: Boolean,
    focus: FocusManager,
    askReset: MutableState<Boolean>,
    onBack: () -> Unit) {
    // Reset is allowed only when nothing is busy and there is something to clear: at least one
    // line, or a draft marked zero. For example, no lines with zero true still enables it.
    val resetEnabled = !model.busy && (!lines.isEmpty() || draft.zero)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Going back is blocked while the model is busy.
        IconButton(
            onClick = onBack,
            modifier = Modifier.semantics { contentDescription = "수거 화면으로 돌아가기" },
            enabled = !model.busy,
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = Color.White)
        }
        // The weight takes all leftover width, which keeps the reset button pinned to the right
        // edge.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            if (showStatus) {
                // substringAfter keeps the text after the first "] ", so "[A3] Main St" becomes
                // "Main St · 수거 현황"; a name without "] " is shown whole.
                Text(
                    stop.name.substringAfter("] ") + " · 수거 현황",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                )
            } else {
                AssignedPlace(model, stop, onDark = true)
            }
        }
        if (showReset) {
            // Clearing focus first closes any active text field. The click itself resets nothing;
            // it only sets askReset for the caller.
            TextButton(
                onClick = {
                    focus.clearFocus()
                    askReset.value = true
                },
                enabled = resetEnabled,
            ) {
                // The label color checks lines and zero but not busy.
                Text(
                    "초기화",
                    color = if (lines.isEmpty() && !draft.zero) {
                        // dimmed label while there is nothing to reset
                        Color(0xFFB2D6CA)
                    } else {
                        Color.White
                    },
                )
            }
        }
    }
}

/*
 * Supplies parts of a Compose collection screen: a stop title, search handlers and a lazy-grid
 * section of product cards with counts. The search query, search flag and selected stop name are
 * caller-owned MutableState holders that these functions write directly. Product counts live in a
 * caller-owned mutable map keyed by product id. Every path that changes the stop filter calls
 * closeSearch first.
 */
@Composable
private fun StopTitle(stop: Stop, num: Int) {
    // Self-pickup stops show their workName; other stops show the number, so num 3 gives "3번 수거함".
    val title = if (stop.selfPickup) stop.workName else "${num}번 수거함"
    Text(title, modifier = Modifier.padding(horizontal = 8.dp), color = teal, fontSize = 14.sp, fontWeight = FontWeight.Bold)
}

private fun openSearch(searching: MutableState<Boolean>) { searching.value = true }
// Search input is capped at 80 characters.
private fun queryChanged(query: MutableState<String>, input: String) {
    // Longer input is cut to its first 80 characters; shorter input is stored unchanged.
    query.value = input.take(80)
}
private fun closeSearchAction(focusManager: FocusManager, query: MutableState<String>, searching: MutableState<Boolean>) {
    closeSearch(focusManager, query, searching)
}
@Composable private fun CloseButton(query: MutableState<String>, searching: MutableState<Boolean>, focusManager: FocusManager) {
    // remember is keyed on all three holders, so the same click lambda is reused across
    // recompositions until one of them changes.
    TextButton(onClick = remember(query, searching, focusManager) { { closeSearchAction(focusManager, query, searching) } }) { Text("닫기") }
}
private fun filterSelected(
    allOption: Boolean,
    stopName: String,
    focusManager: FocusManager,
    query: MutableState<String>,
    searching: MutableState<Boolean>,
    selectedStopName: MutableState<String>
) {
    // Search is closed before the filter changes; when allOption is true, stopName is ignored and
    // "전체" is stored.
    closeSearch(focusManager, query, searching)
    selectedStopName.value = if (allOption) "전체" else stopName
}
private fun selectedSemantics(selected: Boolean, semantics: SemanticsPropertyReceiver) { semantics.selected = selected }

private fun LazyGridScope.collectionItems(
    items: List<Product>,
    filterText: String,
    query: MutableState<String>,
    searching: MutableState<Boolean>,
    focusManager: FocusManager,
    selectedStopName: MutableState<String>,
    quantities: MutableMap<String, Int>,
    showNumbers: Boolean,
    font: FieldModel,
    offlineItems: List<Any>,
    line: Line,
    oldSyncMinute: Int,
    haptic: HapticFeedback,
    confirm: MutableState<Boolean>,
) {
    // An empty list adds one full-width item spanning maxLineSpan. Its message depends on whether
    // filterText is "선택", and its button resets the filter to "전체".
    if (items.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) {
        Column(Modifier.padding(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(if (filterText == "선택") "이 수거함에 담은 품목이 없습니다." else "검색 결과가 없습니다.")
            TextButton(onClick = {
                closeSearch(focusManager, query, searching)
                selectedStopName.value = "전체"
            }) { Text("전체 품목") }
        }
    }
    // Products are keyed by id, so Compose requires each id to be unique within the list.
    items(items,
        key = { it.id }
    ) { product ->
        val count = quantities[product.id] ?: 0
        // A missing map entry counts as 0. plus writes the captured count plus one, so 2 becomes
        // 3. minus does not decrement; it only raises the confirm flag when count is above 0.
        // confirmRemove sets the entry to 0.
        ProductCard(
            product = product,
            count = count,
            showNumbers = showNumbers,
            font = font,
            offline = product.id in offlineItems,
            line = line,
            oldSyncMinute = oldSyncMinute,
            minus = { if (count > 0) confirm.value = true },
            confirmRemove = { quantities[product.id] = 0; haptic.performHapticFeedback(HapticFeedbackType.LongPress) },
            plus = { quantities[product.id] = count + 1; haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove) },
            modifier = Modifier.fillMaxWidth().padding(6.dp),
        )
    }
}

/*
 * Builds a centered, bold text label for a collection category and provides a helper that drops
 * the current focus and then sets a shared boolean state to true.
 */
@Composable
fun CollectionScreenLabel(name: String, isTarget: Boolean) {
    // Known categories get their description on a second line
    val formattedName = when(name) {
        "일반(라)" -> "일반(라)\n그밖의제품"
        "일반(다)" -> "일반(다)\n통신사무"
        "일반(가)" -> "일반(가)\n디스플레이"
        "일반(나)" -> "일반(나)\n휴대전화"
        "특정(가)" -> "특정(가)\n온도교환"
        "특정(나)" -> "특정(나)\n세탁·안마"
        else -> name
    }

    // Being the target takes priority, so a targeted "선택" label is still white; only an untargeted
    // "선택" uses teal, and every other untargeted name uses the fixed 0xFF35485A colour.
    val textColor = if (isTarget) Color.White else if (name == "선택") teal else Color(0xFF35485A)
    
    Box(
        modifier = Modifier,
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = formattedName,
            color = textColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = 17.sp
        )
    }
}

// Clears the current focus and sets the state flag
fun CollectionScreenClear(focusManager: FocusManager, expandedCategory: MutableState<Boolean>) {
    focusManager.clearFocus()
    // The flag is always assigned true rather than toggled, so repeated calls leave it true.
    expandedCategory.value = true
}

/*
 * Renders the bottom panel of one stop's collection screen in Compose and routes every edit
 * through FieldModel calls keyed by stopIndex. It reads and writes three MutableState holders
 * owned by the caller: the pending undo record, the product picked for direct quantity entry, and
 * the confirm-dialog flag. A plus or minus tap returns an undo record that is stored in undoState.
 * Tapping the undo button clears that record and hands it back to model.undoQuantity. The confirm
 * button's action and label both depend on finishing, then reopening, and both it and the undo
 * button are disabled while model.busy is true.
 */
/**
 * Subtle is only an alias for Slate, so the secondary text here shares one color, and Corner is
 * shared by the undo bar background and the confirm button.
 */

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

/*
 * Builds the parts of a quantity-collection screen in Compose: plus and minus buttons that pass a
 * step of one to change, an undo that brings back a saved draft, a zero toggle, a confirm button
 * whose action and label follow the same three-way choice, and a dialog that clears quantities.
 * Edits go to FieldModel.update as a new VisitDraft. restoreUndo and toggleZero clear the shared
 * undo MutableState, so an older snapshot cannot be applied over a newer draft.
 */

/**
 * One rounded shape, used here by QuantityButton.
 */

/**
 * Polite mode lets accessibility services read out changes to the marked node without cutting off
 * speech already in progress.
 */
private fun SemanticsPropertyReceiver.announceLiveRegion() { liveRegion = LiveRegionMode.Polite }

/** 적용된 증감을 되돌린다. 이 되돌림이 아직 최신이고 같은 현장일 때만 적용한다. */
private fun restoreUndo(undo: QuantityUndo, model: FieldModel, site: Int, state: MutableState<QuantityUndo?>) {
    // Both checks stop a stale undo. The state must still hold this exact snapshot, and the form
    // must still be on the site the caller passed; otherwise nothing changes.
    if (state.value == undo && model.form.site == site) {
        val items =
            undo.draft.lastItems + (model.form.lastItems - undo.draft.site)
        model.update(undo.draft.copy(site = site, lastItems = items))
        // Clearing the state after applying means a second tap on the same undo finds readUndo no
        // longer equal, and it does nothing.
        state.value = null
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

private fun selectProduct(product: Product, selected: MutableState<Product?>) {
    selected.value = product
}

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
    undoRef.value = null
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
        else -> resetPending.value = true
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
        bold = true,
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
            ) { IconText(Glyph.Undo, "현재 탭만 초기화", Color(0xFFA32632)) }
        },
        dismissButton = { TextButton({ dismiss() }) { IconText(Glyph.Back, "취소") } },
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

/*
 * Composable parts of a dialog that clears recorded quantities for a stop. The caller owns the
 * resetAll state and passes the same instance to StopQuantityContent and ResetQuantitiesButton.
 * The radio rows write that state, and the button reads it for its label, its enabled flag and the
 * scope it hands to onResetScope.
 */
// 수거처가 여럿인 단지에서는 지울 범위(이번 수거처만 / 단지 전체)를 고르게 한다.
@Composable
private fun StopQuantityContent(stop: Stop, draft: VisitDraft, totalCount: Int, resetAll: MutableState<Boolean>, resetCount: Int) {
    Column(Modifier.verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.Start) {
        Text(stop.name, fontWeight = FontWeight.Bold)
        // The scope choice appears only when the stop has several sites and the draft is not a
        // zero-count confirmation; every other case shows one fixed message.
        if (stop.sites > 1 && !draft.zero) {
            // mapOf keeps insertion order, so the single-site row (false) is listed before the
            // whole-complex row (true).
            mapOf(false to "${draft.site}번만 수거함", true to "단지 전체").forEach { (all, label) ->
                val count = if (all) totalCount else resetCount
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 50.dp).clickable { resetAll.value = all },
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
                ) {
                    // onClick is null, so the row's clickable handles selection and the whole row
                    // of at least 50dp is the tap target.
                    RadioButton(selected = resetAll.value == all, onClick = null)
                    Text("$label · ${count}대", Modifier.padding(start = 10.dp))
                }
            }
        } else {
            Text(if (draft.zero) "수거 0대 확인을 취소합니다." else "현재 수거처 ${totalCount}대를 모두 지웁니다.")
        }
    }
}

@Composable
private fun ResetQuantitiesButton(
    onResetScope: (Boolean) -> Unit, // true = 단지 전체, false = 이번 수거처만
    resetCount: Int,
    resetAll: MutableState<Boolean>,
    draft: VisitDraft,
) {
    Button(
        onClick = { onResetScope(resetAll.value) },
        enabled = resetAll.value || resetCount > 0,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0xFFB44237),
        ),
    ) {
        Text(if (resetAll.value) "전체 지우기" else "${draft.site}번만 지우기")
    }
}

@Composable
private fun ResetCancelButton(onDismiss: () -> Unit) {
    // Closes the dialog without calling onResetScope.
    TextButton(
        onClick = onDismiss,
    ) { Text("돌아가기") }
}

/*
 * Lets the user move between numbered collection bins, from 1 to total, by three routes: a row of
 * up to five bin buttons around the current bin, previous/current/next step buttons, and a dialog
 * grid listing every bin. All three routes end in the local select function, which drops the
 * current bin and out-of-range numbers before calling onSelect. The caller owns the current bin
 * and must pass the new value back in as current. The grid's open state lives only inside
 * SiteChooser, and a bin missing from counts is shown with a count of 0.
 */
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
internal fun RowScope.BinStep(label: String, enabled: Boolean, move: () -> Unit) {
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

/*
 * Draws a radio-style selectable button that shows a number over an amount and fits its label to
 * the width it is given. The caller owns the state: it passes `active` and `click`, and no state
 * is kept here. Inside `BoxWithConstraints`, the button's width is turned into font-scaled units.
 * Those units set the font size, choose a short or long number label, and decide whether an extra
 * amount prefix and a check glyph appear. When `active` is true, the button uses a teal fill and
 * white text.
 */
@Composable
internal fun SiteButton(number: Int, amount: Int, active: Boolean, modifier: Modifier, click: () -> Unit) {
    Surface(
        onClick = click,
        modifier = modifier
            .heightIn(min = 54.dp)
            .testTag("bin-$number")
            .semantics {
                // Accessibility services report the button as one radio option whose selection
                // follows `active`.
                role = Role.RadioButton
                selected = active
            },
        shape = RoundedCornerShape(10.dp),
        color = if (active) teal else Color.White,
        border = BorderStroke(1.dp, if (active) teal else Color(0xFFBCD1C8)),
    ) {
        BoxWithConstraints(contentAlignment = Alignment.Center) {
            // With unbounded width constraints this is infinite, so every check below picks the
            // widest layout.
            val screenDp = maxWidth.value
            with(LocalDensity.current) {
                // Available width in font-scaled units decides how much of the label fits.
                val screenSp = screenDp / fontScale
                // Example: 100dp at font scale 1.3 gives about 76.9, so the button uses the
                // smaller 13sp font.
                val stack = screenSp < 88
                // Two-digit numbers need more room: at 70 units, number 12 is compact but number 5
                // is not.
                val compact = screenSp < if (number >= 10) 76 else 67
                // Example: amount 120 has three digits, so the prefix needs at least 3*8+56 = 80
                // units.
                val showEditing = active && screenSp >= amount.toString().length * 8 + 56
                val bin = "${number}\ubc88" + if (compact) "" else " \uc218\uac70\ud568"
                val amountText = "${if (showEditing) "\uc785\ub825 \uc911 \u00b7 " else ""}${amount}\ub300"

                Column(
                    modifier = Modifier.padding(vertical = 5.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Text(
                        bin,
                        color = if (active) Color.White else dark,
                        fontSize = if (stack) 13.sp else 14.sp,
                        lineHeight = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        // With the prefix shown, amount 120 needs 99 units for the check, so at 85
                        // units the check is hidden.
                        if (active && (!showEditing || screenSp >= amount.toString().length * 8 + 75)) {
                            Symbol(Glyph.Check, Color.White, 14.dp)
                        }
                        Text(amountText, color = if (active) Color.White else Subtle, fontSize = 12.sp, lineHeight = 17.sp)
                    }
                }
            }
        }
    }
}

/*
 * Draws one selectable product tile whose fill, icon color and count reflect how many of that
 * product are counted. ProductTile chooses, through largePhoneText(), between a compact
 * icon-name-count row and a taller centered card with a corner badge. The caller owns the count,
 * enablement, selection and click handler.
 */

@Composable
fun ProductTile(product: Product, count: Int, enabled: Boolean, chosen: Boolean, click: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    // Any positive count marks the tile collected, which tints the fill and icon and shows the
    // number; zero or negative counts show neither.
    val collected = count > 0
    val fill = if (collected) Ice else Color.White
    // Selection raises the border from 1 to 2 dp and swaps Edge for the blue accent, independent
    // of whether the tile is collected.
    val border = BorderStroke(if (chosen) 2.dp else 1.dp, if (chosen) OrderBlue else Edge)
    // The state description carries the count with a unit suffix even at zero, so accessibility
    // services still announce 0 while no number is drawn.
    Surface(onClick = click, enabled = enabled, shape = shape, color = fill, border = border, modifier = Modifier.fillMaxWidth().semantics { stateDescription = "${count}대" }) {
        // The row layout gives the name the leftover width through weight(1f), so the count stays
        // at the trailing end.
        if (largePhoneText()) {
            Row(Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                ProductIcon(product, if (collected) OrderBlue else Color(0xFF37665C), Modifier.size(22.dp))
                Text(product.tileName, color = Dark, fontSize = 14.sp, lineHeight = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                if (collected) Text(count.toString(), color = OrderBlue, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        } else {
            Box(Modifier.heightIn(min = 78.dp), contentAlignment = Alignment.TopStart) {
                Column(Modifier.align(Alignment.Center).padding(horizontal = 3.dp, vertical = 8.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                    ProductIcon(product, if (collected) OrderBlue else Color(0xFF37665C), Modifier.size(26.dp))
                    Spacer(Modifier.height(6.dp))
                    // Names longer than 7 characters shrink from 15 to 13 sp; an 8-character name
                    // renders at 13 sp.
                    Text(product.tileName, color = Dark, fontSize = if (product.tileName.length > 7) 13.sp else 15.sp, lineHeight = 18.sp, textAlign = TextAlign.Center, fontWeight = FontWeight.Bold)
                }
                // The badge is aligned to the Box's top-right corner over the column, with only
                // its bottom-start corner rounded.
                if (collected) Text(count.toString(), color = Color.White, fontSize = 12.sp, lineHeight = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.TopEnd).background(OrderBlue, RoundedCornerShape(bottomStart = 9.dp)).padding(horizontal = 5.dp, vertical = 1.dp))
            }
        }
    }
}

/*
 * Keeps a quantity text field in a MutableState<TextFieldValue>: typed edits pass through
 * onAmountChange, which accepts only strings of up to four digits, while setAmount, resetAmount
 * and addToAmount write a number back with the cursor at its end. Button labels and top-level
 * Compose state for search, site filter, selected product and last undo sit alongside.
 */
/** 입력 문자열 전체가 선택된 상태로 수량 입력을 시작합니다. */
private fun initialAmountState(text: String): MutableState<TextFieldValue> =
    mutableStateOf(TextFieldValue(text, TextRange(0, text.length)))

private fun MutableState<TextFieldValue>.setAmountValue(value: TextFieldValue) {
    this.value = value
}

/** 수량을 문자열로 바꾸고 커서를 끝에 둡니다. */
private fun MutableState<TextFieldValue>.setAmount(amount: Int) {
    val text = amount.toString()
    setAmountValue(TextFieldValue(text, TextRange(text.length)))
}

/**
 * 숫자로만 된 4자리 이하의 입력만 수량으로 저장합니다.
 */
private fun MutableState<TextFieldValue>.onAmountChange(newValue: TextFieldValue) {
    // Length is checked first; an empty string passes both checks and is stored, while "12345" is
    // dropped and the field keeps its previous text.
    if (newValue.text.length > 4) return
    if (newValue.text.any { character -> character !in '0'..'9' }) return
    setAmountValue(newValue)
}

/** 키보드 완료 버튼으로 입력 포커스를 닫습니다. */
private fun clearFocusOnDone(focusManager: FocusManager, keyboardActions: KeyboardActionScope) {
    focusManager.clearFocus()
}

private fun MutableState<TextFieldValue>.resetAmount() = setAmount(0)

/** 현재 수량에 지정한 값을 더합니다. */
private fun MutableState<TextFieldValue>.addToAmount(current: Int?, delta: Int) {
    // A null current counts as zero, so delta 5 gives "5"; this path skips onAmountChange, so 9999
    // plus 1 stores "10000".
    setAmount((current ?: 0) + delta)
}

@Composable
private fun RowScope.plusLabel(amount: Int) {
    Text("+${amount}대")
}

/** 수량이 입력된 경우에만 수량을 전달합니다. */
private fun notifyQuantity(quantity: Int?, onQuantity: (Int) -> Unit) {
    quantity?.let(onQuantity)
}

/** 수량이 0이면 버튼이 품목 삭제로 바뀝니다. */
@Composable
private fun RowScope.applyLabel(quantity: Int?) {
    // A null quantity also shows the apply label.
    Text(if (quantity == 0) "품목 삭제" else "적용")
}

private var searchText: String by mutableStateOf("")

private var siteFilter: String by mutableStateOf("전체")

private var selectedProduct: Product? by mutableStateOf(null)

private var lastUndo: QuantityUndo? by mutableStateOf(null)

/** The collection screen's name for a line of the form. */
typealias CollectionLine = Line

/**
 * Sets the product's quantity at a site to n, keeping the line's place; zero removes the line.
 * Quantities outside 0..9999 are ignored.
 */
fun FieldModel.setQuantity(p: Product, site: Int, n: Int) {
    if (n !in 0..9999) return
    val rows = lines.toMutableList()
    val index = rows.indexOfFirst { it.site == site && it.item.id == p.id }
    when {
        n == 0 -> if (index >= 0) rows.removeAt(index)
        index < 0 -> rows.add(Line(site, p, n))
        else -> rows[index] = Line(site, p, n)
    }
    update(form.copy(lines = rows, zero = false, lastItems = form.lastItems + (site to if (n > 0) p.id else "")))
}

/** Adds amount to the product's quantity at a site. */
fun FieldModel.quick(p: Product, site: Int, amount: Int) =
    setQuantity(p, site, (lines.firstOrNull { it.site == site && it.item.id == p.id }?.qty ?: 0) + amount)

/** Steps a line of the current site by delta; a step down to zero returns the undo for it. */
fun FieldModel.changeQuantity(stopIndex: Int, item: Product, delta: Int): QuantityUndo? {
    val before = form
    val n = (lines.firstOrNull { it.site == form.site && it.item.id == item.id }?.qty ?: 0) + delta
    setQuantity(item, form.site, n)
    return if (n == 0) QuantityUndo(before, "${form.site}번 · ${item.tileName} 삭제") else null
}

fun FieldModel.undoQuantity(stopIndex: Int, undo: QuantityUndo) = update(undo.draft)

/** A zero visit carries no lines. */
fun FieldModel.setZero(stopIndex: Int, draft: VisitDraft, checked: Boolean) =
    update(draft.copy(zero = checked, lines = if (checked) emptyList() else draft.lines))

fun FieldModel.requestCorrection() = saveEdit()

/** Clears this site's lines, or the whole visit when all is set. */
fun VisitDraft.resetSynchronized(site: Int, all: Boolean) =
    if (all) VisitDraft(site = site) else copy(lines = lines.filter { it.site != site }, zero = false, lastItems = lastItems - site)

/** Stores the form as the stop's draft. */
private fun save(m: FieldModel) = m.update(m.form)

/** A filed receipt goes in as an edit; a new visit goes back for the signature, or is submitted once signed. */
private fun submitReceipt(m: FieldModel, s: Stop) = if (s.receipt.isNotEmpty()) m.saveEdit() else if (m.ink == null) m.inItems = false else m.submit()

@Composable
private fun CategoryBar(all: Boolean, selected: Boolean, onAll: () -> Unit, onSelected: () -> Unit, onCategory: (String) -> Unit, onOrder: () -> Unit) {
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(6.dp), horizontalArrangement = Arrangement.spacedBy(5.dp)) {
        categories.forEach { label ->
            val chosen = label == "전체" && all || label == "선택" && selected
            TextButton(onClick = { when (label) { "전체" -> onAll(); "선택" -> onSelected(); else -> onCategory(label) } }, Modifier.testTag("category-$label").background(if (chosen) Ink else Soft, Corner)) {
                Text(label, color = if (chosen) Color.White else Ink, fontWeight = FontWeight.Bold)
            }
        }
        TextButton(onClick = onOrder) { Text("순서") }
    }
}

@Composable
private fun CellGrid(found: List<Product>, qty: Map<String, Int>, grid: LazyGridState, highlight: String?, fin: Boolean, onTap: (Product) -> Unit, onQty: (Product, Boolean, Int) -> Unit, onChip: (String) -> Unit, modifier: Modifier) {
    LazyVerticalGrid(GridCells.Adaptive(150.dp), modifier.testTag("cells"), grid, PaddingValues(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        items(found, key = { it.id }) { product ->
            val count = qty[product.id] ?: 0
            Column {
                ProductTile(product, count, true, product.id == highlight) { onTap(product) }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    QuantityButton("−", "${product.name} 한 대 빼기", count > 0) { onQty(product, false, count) }
                    QuantityButton("+", "${product.name} 한 대 더하기", true) { onQty(product, true, count) }
                }
            }
        }
    }
}

@Composable
private fun Controls(fin: Boolean, live: Boolean, edited: Boolean, onFinish: () -> Unit, onQuickAdd: (Product, Int) -> Unit, onBack: () -> Unit, modifier: Modifier) {
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = onBack, Modifier.weight(1f)) { Text("방문 목록") }
        Button(onClick = onFinish, Modifier.weight(2f).testTag("finish"), enabled = live && (!fin || edited)) { Text(if (fin) "수정 저장" else "수거 완료") }
    }
}

@Composable
private fun ProductCard(product: Product, count: Int, showNumbers: Boolean, font: FieldModel, offline: Boolean, line: Line, oldSyncMinute: Int, minus: () -> Unit, confirmRemove: () -> Unit, plus: () -> Unit, modifier: Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Text(product.tileName, Modifier.weight(1f), fontWeight = FontWeight.Bold)
        QuantityButton("−", "${product.name} 한 대 빼기", count > 0, minus)
        if (showNumbers) Text("$count")
        QuantityButton("+", "${product.name} 한 대 더하기", true, plus)
    }
}
