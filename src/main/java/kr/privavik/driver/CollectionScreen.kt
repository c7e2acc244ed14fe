/*
 * Builds the collection-entry screen for one stop: a coloured header with status badges, a
 * category bar, a searchable product grid and a controls pane. Quantities come from the shared
 * form lines, filtered to the form's current site. Every change made from the grid, the quantity
 * editor, quick-add or reset goes through the model and is followed by save(m). The order-settings
 * screen and the quantity editor each replace the whole screen by returning early, while the reset
 * and save-confirmation dialogs are drawn over it.
 */
package kr.privavik.driver

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.coerceIn
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
    if (confirming) { AlertDialog(onDismissRequest = { confirming = false }, confirmButton = { Box(modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(Ink).clickable { confirming = false; submitReceipt(m, s) }.padding(horizontal = 20.dp, vertical = 10.dp)) {Text("예, 저장하겠습니다", Modifier, Color.White, 13.sp, fontWeight = FontWeight.Bold)} }, dismissButton = { TextButton(onClick = { confirming = false }) {Text("닫기", Modifier, Slate, 13.sp, fontWeight = FontWeight.Medium)} }, title = { Text("수거량을 저장하시겠습니까?", Modifier, Ink, 16.sp, fontWeight = FontWeight.ExtraBold) }, text = { Text("${s.customer} 수거정보가\n지회결재 후(전표 생성) 등재 및 수납/미수금이 정산될 예정입니다.\n(결재 이후 수거량 수정 시 취소섬유 패널티가 적용됩니다.)\n수량을 확인하신 후 저장해주시기 바랍니다.", Modifier, Slate, 12.5.sp, fontWeight = FontWeight.Medium, lineHeight = 18.sp) }) }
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
                m.q(p, site, n); haptic.performHapticFeedback(HapticFeedbackType.Confirm); flash = p.id; editing = null
                focus.clearFocus(); save(m)
            }
        }
        return
    }
    if (resetting) {
        ResetQuantities(s, form, { resetting = false }) { keep ->
            form.resetSynchronized(site, keep)
            // After the reset, the highlight, search text and search-all mode are cleared so that
            // the grid shows the chosen category again.
            resetting = false; flash = null; search = ""; searchAll = false; focus.clearFocus(); save(m)
        }
    }
    // The header colour tells self-pickup stops apart from ordinary ones.
    Surface(color = Color(if (s.selfPickup) 0xFF214E83 else 0xFF125A50), contentColor = Color.White) { Column(Modifier.statusBarsPadding().padding(horizontal = 16.dp, vertical = 11.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("←", Modifier.clip(CircleShape).clickable { focus.clearFocus(); back() }.padding(end = 10.dp), Color.White, 20.sp, fontWeight = FontWeight.Bold)
            Text(s.customer, Modifier.weight(1f).clickable(onClick = { focus.clearFocus() }), Color.White, 20.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The reset chip appears only when editing is allowed and this site already has at
            // least one line.
            if (live && lines.any { it.site == form.site }) Text("초기화", Modifier.padding(start = 5.dp).clip(CircleShape).background(Color.White.copy(.22f)).clickable { resetting = true }.padding(horizontal = 9.dp, vertical = 3.dp), Color.White, 11.sp, fontWeight = FontWeight.ExtraBold)
            Text(if (fin) "수정중" else "미수거", Modifier.padding(start = 8.dp, end = 6.dp).clip(CircleShape).background(Color.White.copy(.20f)).padding(horizontal = 9.dp, vertical = 5.dp), Color.White, 13.sp, fontWeight = FontWeight.Medium)
        }
        // The second badge reads 미수거 when unfinished with no lines here, 임시저장 when unfinished with
        // lines, 결재 중 when finished and read-only, and 수정중 otherwise.
        Row(verticalAlignment = Alignment.CenterVertically) { Text(s.bizNumber, Modifier.weight(1f), Color.White, 12.5.sp, fontWeight = FontWeight.Medium, maxLines = 2, overflow = TextOverflow.MiddleEllipsis); Text(if (!fin && lines.none { it.site == form.site }) "미수거" else if (!fin) "임시저장" else if (s.readOnly) "결재 중" else "수정중", Modifier.padding(start = 8.dp).clip(CircleShape).background(Color.White.copy(.20f)).padding(horizontal = 9.dp, vertical = 5.dp), Color.White, 11.sp, fontWeight = FontWeight.Medium) }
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
        // flash takes priority over focusLine for the highlight. The step buttons pass +1 or -1 to
        // m.q. Tapping the active chip clears the search, and search-all follows whether any
        // search text is left.
        val cells: @Composable (Modifier) -> Unit = { modifier -> CellGrid(found, grid, flash ?: focusLine?.item?.id, fin, onTap = { product -> if (live) { editing = product; haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove); focus.clearFocus() } }, onQty = { product, up, _ -> if (live) { m.q(product, site, if (up) 1 else -1); haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove); focus.clearFocus(); save(m); flash = product.id } }, onChip = { tag -> search = if (search == tag) "" else tag; searchAll = search.isNotBlank(); haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove) }, modifier = modifier) }
        // Finish saves the form and opens the confirmation dialog; the receipt is submitted only
        // from that dialog.
        val controls: @Composable (Modifier) -> Unit = { modifier -> Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) { searchField(Modifier.fillMaxWidth()); Controls(fin, live, edited, onFinish = { confirming = true; save(m) }, onQuickAdd = { product, amount -> m.quick(product, site, amount); haptic.performHapticFeedback(HapticFeedbackType.Confirm); save(m); flash = product.id }, onBack = back, modifier = Modifier) } }
        // Wide screens put the category bar and grid on the left and the controls on the right,
        // with a 1dp divider between them; narrow screens stack all three.
        if (panel) Row(Modifier.fillMaxSize()) { Box(Modifier.widthIn(max = left).fillMaxHeight()) { Column(Modifier.fillMaxSize()) { chrome(); cells(Modifier.weight(1f)) } }
            Box(Modifier.width(1.dp).fillMaxHeight().background(Edge)); controls(Modifier.widthIn(min = 300.dp).fillMaxHeight().background(if (live) Color.White else Color(0xFFF1F5F9)).padding(10.dp)) } else Column(Modifier.fillMaxSize()) { chrome(); cells(Modifier.weight(1f).background(Color.White)); controls(Modifier.fillMaxWidth().background(if (live) Color.White else Color(0xFFF1F5F9)).padding(10.dp)) }
    }
}
