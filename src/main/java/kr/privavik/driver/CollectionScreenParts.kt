/*
 * Renders the collection screen for one stop. It shows a top bar that is either a product search
 * field or a site chooser, a product grid beside a category rail, and a bottom draft sheet.
 * CollectionScreen owns the layout and the search and category toggles, which live in MutableState
 * objects passed in by the caller, so changes made here reach the caller and productItems.
 * productItems fills the grid with full-width status rows chosen by search mode and category, then
 * one tile per name. A tile tap runs the admission check and then either reports an error, parks
 * the name in pendingProduct, or calls addProduct.
 */
package kr.privavik.driver

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Soft = pale
/**
 * Shared by the search field and every product tile so both have the same rounding.
 */
private val Corner = RoundedCornerShape(14.dp)

/**
 * Lays the screen out top to bottom: search field or site chooser, then the grid and rail row,
 * then the draft sheet. Most of its state is written back through the MutableState parameters
 * rather than held locally.
 */
@Composable private fun BoxWithConstraintsScope.CollectionScreen(
    s: Stop,
    idx: Int,
    lines: List<Line>,
    m: FieldModel,
    selecting: Boolean,
    showSiteState: MutableState<Boolean>,
    queryState: MutableState<String>,
    focus: FocusManager,
    cat: MutableState<String>,
    category: String,
    grid: LazyGridState,
    shown: List<String>,
    prefill: Map<String, LineDraft>,
    hasLines: Boolean,
    line: Line,
    haptic: HapticFeedback,
    activeLine: MutableState<String?>,
    showDraft: MutableState<Boolean>,
    editing: MutableState<String?>,
    draft: VisitDraft,
    finishing: Boolean,
    onDone: () -> Unit,
    confirming: MutableState<Boolean>,
) {
    // For example, a 400dp-tall box is compact: the whole rail scrolls and category buttons shrink
    // to a 46dp minimum.
    val compact = maxHeight < 420.dp
    var showSite by showSiteState
    var query by queryState
    // Read once per composition, so productSearch and keyboardOpen follow showSite only after a
    // recomposition.
    val productSearch = showSite
    // The fixed bottom sheet gives way to the keyboard while searching.
    val keyboardOpen = productSearch && WindowInsets.ime.getBottom(LocalDensity.current) > 0
    val extraLarge = largePhoneText()
    // For example, extra-large text gives 1 column; width 400dp at font scale 1.0 gives 3; width
    // 340dp, or font scale 1.3 at any width, gives 2.
    val cols = if (extraLarge) 1 else {
        val dense = maxWidth >= 360.dp && LocalDensity.current.fontScale <= 1.2f
        if (dense) 3 else 2
    }
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // searchFocus and its effect exist only inside this branch. Each time search mode is
        // entered, a new requester is remembered and LaunchedEffect(Unit) focuses the field once.
        if (productSearch) {
            val searchFocus = remember { FocusRequester() }
            LaunchedEffect(Unit) { searchFocus.requestFocus() }
            // Registered only while searching, so outside search mode the back press goes to
            // whatever handler sits below. It resets the same three values as the close icon.
            BackHandler { query = ""; focus.clearFocus(); showSite = false }
            OutlinedTextField(
                query,
                { query = it },
                singleLine = true,
                placeholder = { Text("제품명 검색") },
                leadingIcon = { SiteIcon(s, idx) },
                // One tap unwinds the whole pick mode: drop the text, dismiss
                // the keyboard and leave the search view.
                trailingIcon = {
                    IconButton(onClick = {
                        query = ""
                        focus.clearFocus()
                        showSite = false
                    }, modifier = Modifier.semantics { contentDescription = "검색 닫기" }) {
                        Icon(
                            Icons.Default.Close,
                            null
                        )
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 4.dp)
                    .focusRequester(searchFocus)
                    .testTag("search"),
                shape = Corner,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Color.White,
                    unfocusedContainerColor = Color.White,
                ),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(
                    onSearch = {
                        focus.clearFocus()
                    }
                ),
            )
        } else {
            // The first lambda hands the picked site to visitSite, whose onSearch callback opens
            // search mode with an empty query. The second lambda only leaves search mode.
            SiteChooser(
                s,
                idx,
                s.sites,
                lines,
                { st ->
                    visitSite(m, idx, s, st, focus, selecting, cat, onSearch = {
                        query = ""
                        showSite = true
                    })
                },
                { showSite = false },
            )
        }

        // weight(1f) gives this row whatever height is left after the top bar and the draft sheet,
        // so the grid shrinks rather than pushing the sheet off screen.
        Row(
            Modifier
                .weight(1f)
                .padding(top = 2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The grid state is passed in by the caller. showSite is passed as productSearch, so
            // the status rows switch together with the top bar.
            LazyVerticalGrid(
                GridCells.Fixed(cols),
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .testTag("products"),
                grid,
                PaddingValues(8.dp, 0.dp, 6.dp, 10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) { productItems(shown, category, showSite, query, focus, cat, prefill, hasLines, m, lines, line, idx, haptic, activeLine) { query = ""; showSite = true } }

            // On a short viewport the whole rail scrolls; otherwise only the
            // categories scroll and the button below them stays in view.
            val rail = rememberScrollState()
            // The rail ScrollState is attached to exactly one column at a time: this outer one
            // when compact, the inner category column otherwise. Two scroll modifiers never share
            // it.
            Column(
                Modifier
                    .width(if (extraLarge) 108.dp else 80.dp)
                    .padding(end = 7.dp)
                    .then(if (compact) Modifier.verticalScroll(rail) else Modifier),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // Categories take the remaining rail height.
                Column(
                    Modifier.then(if (compact) Modifier else Modifier.weight(1f)).then(if (compact) Modifier else Modifier.verticalScroll(rail)),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    // This label is pinned to the top of the rail by the sort below, and which
                    // label that is depends on selecting.
                    val groupLabelText = if (selecting) "선택" else "일반(라)"
                    // sortedBy is stable, so labels of equal length keep their order from
                    // categories. For example, with selecting true, "선택" comes first, then shorter
                    // labels before longer ones.
                    categories.sortedBy { label -> if (label == groupLabelText) 0 else label.length }.forEach { label ->
                        val selected = category == label
                        Surface(
                            onClick = {
                                if (selected) {
                                    // Tapping the current category clears the choice back to "전체",
                                    // which productItems shows as a prompt row. Query and search
                                    // mode are left as they are in this branch.
                                    cat.value = "전체"
                                } else {
                                    // Choosing a new category also closes search. The grid then
                                    // lists that category instead of search results.
                                    cat.value = label
                                    query = ""
                                    focus.clearFocus()
                                    showSite = false
                                }
                            },
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = if (compact) 46.dp else 52.dp)
                                .semantics {
                                    role = Role.Button
                                    // Unselected buttons get an empty state description, so only
                                    // the selected one announces a state.
                                    stateDescription = if (selected) "선택됨" else ""
                                },
                            shape = RoundedCornerShape(10.dp),
                            color = if (selected) dark else if (label == "선택") Soft else Color(0xFFE9EDF1),
                        ) {
                            Text(
                                label,
                                Modifier.padding(8.dp, 10.dp),
                                if (selected) Color.White else dark,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                                lineHeight = 17.sp,
                            )
                        }
                    }
                }
                // Secondary reserve action, shown on the dashboard only.
                if (hasLines && !productSearch && category != "선택") {
                    // Disabled while m.busy is true; the tap clears focus before opening the draft
                    // view through showDraft.
                    OutlinedButton(
                        { focus.clearFocus(); showDraft.value = true },
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp),
                        enabled = !m.busy,
                        shape = RoundedCornerShape(10.dp),
                        contentPadding = PaddingValues(2.dp),
                    ) {
                        Text("취소/확보/수거 예정", fontWeight = FontWeight.Bold, fontSize = 12.sp)
                    }
                }
            }
        }
        // Hidden whenever search mode is on and the IME inset is above zero, so the keyboard gets
        // the full height. It reappears once the keyboard closes or search ends.
        if (!keyboardOpen) {
            Surface(color = Color.White, shadowElevation = 5.dp) {
                draftSheet(lines, hasLines, line, activeLine, m, idx, focus, haptic, s, editing, draft, selecting, finishing, onDone, extraLarge, confirming)
            }
        }
    }
}

/**
 * Emits grid content. The optional status rows use GridItemSpan(maxLineSpan), so they take a full
 * row for any column count, then one tile follows per name in items.
 */
private fun LazyGridScope.productItems(
    items: List<String>,
    category: String,
    productSearch: Boolean,
    query: String,
    focus: FocusManager,
    cat: MutableState<String>,
    prefill: Map<String, LineDraft>,
    hasLines: Boolean,
    m: FieldModel,
    lines: List<Line>,
    line: Line,
    siteIndex: Int,
    haptic: HapticFeedback,
    activeLine: MutableState<String?>,
    onSearch: () -> Unit,
) {
    if (productSearch) {
        // For example, siteIndex 0, a blank query and 5 items give "1 · 전체 검색 결과 5개". The site
        // number is one-based while siteIndex is zero-based.
        item(span = { GridItemSpan(maxLineSpan) }) { Text("${siteIndex + 1} · ${query.ifBlank { "전체" }} 검색 결과 ${items.size}개", color = dark, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        if (items.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) {
            Text("이 양식/서비스 유형에 등록된 품목이 없어요", color = dark, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    } else when (category) {
        "선택" -> {
            // The message depends on whether the stop has lines. The action keeps cat on "선택",
            // drops focus and opens product search.
            if (items.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { EmptyState(if (!hasLines) "방문당 제품을 지정·고객 반납 계약이 있을 때 사용해요" else "해당 방문의 선택 제품이 없어요", "제품명 검색") { cat.value = "선택"; focus.clearFocus(); onSearch() } }
        }
        "전체" -> item(span = { GridItemSpan(maxLineSpan) }) { Text("분류를 선택해 주세요", color = dark, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
        else -> {
            // The category name is inserted into the empty message as given.
            if (items.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) {
                Text("이 양식/서비스 유형에 등록된 ${category}가 없어요", color = dark, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
    // Tiles follow the status rows in every branch. In "전체", any names passed in still appear
    // below the prompt.
    items(items) { name ->
        val known = findItem(m, name)
        // Duplicate guard by identity, not bare name.
        val inThisStop = lines.any { addedSameItem(it, known, name) }
        // An item that can never be added greys out instead of taking a tap.
        val denied = known != null && admission(known, m, inThisStop) is Admission.Deny
        // A denied tile only has its text greyed; it stays clickable. The tap re-runs admission
        // against the current lines and reaches the error branch.
        Surface(
            onClick = {
                // Deny → error; a warn with existing lines → per-line resolve
                // confirm; anything else is added directly.
                val adm = known?.let { p ->
                    admission(
                        p,
                        m,
                        lines.any { addedSameItem(it, p, name) })
                }
                if (adm is Admission.Deny) {
                    // Deny stops the tap here: nothing is added, focus is kept, and a long-press
                    // haptic is played along with the error message.
                    m.error(denyMessage(adm))
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    return@Surface
                }
                focus.clearFocus()
                if (adm is Admission.Warn && hasLines) {
                    // Only the name is parked; nothing is added in this path, and cat is left
                    // unchanged. Without existing lines, a Warn falls through to the direct add
                    // below.
                    m.pendingProduct = name
                } else {
                    // Writing the tile's category into cat keeps the rail on the category the
                    // product came from, including after a tap in search mode.
                    cat.value = category
                    // Also reached when findItem returned null: adm is then null, so unknown names
                    // skip admission and are added directly.
                    addProduct(
                        name,
                        known,
                        lines,
                        m,
                        line,
                        prefill,
                        activeLine
                    )
                }
            },
            Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .semantics {
                    role = Role.Button
                    stateDescription = if (inThisStop) "담김" else "담기"
                    contentDescription = "$name 담기"
                },
            shape = Corner,
            color = when {
                // Earlier cases win. An already-added locked gift shows green, and a gift that is
                // also locked shows the gift colours.
                inThisStop -> Color(0xFFE2F5EB)
                category == "선택" -> Color(0xFFFFF8DC)
                known?.isGift == true -> Color(0xFFFFF0E6)
                known?.isLocked == true -> Color(0xFFF3EEF9)
                else -> Color.White
            },
            contentColor = if (denied) Color(0xFF9E9E9E) else Color.Unspecified,
            border = BorderStroke(
                1.dp,
                when {
                    // The border uses the same order of cases as the fill, so each tile's fill and
                    // border always come from the same case.
                    inThisStop -> Color(0xFF1E8449)
                    category == "선택" -> Color(0xFFC19A26)
                    known?.isGift == true -> Color(0xFFB85C1E)
                    known?.isLocked == true -> Color(0xFF7E4E9A)
                    else -> Color(0xFFBFC9C4)
                },
            ),
        ) { Column(Modifier.padding(8.dp)) { Text(name, maxLines = 2, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Bold, fontSize = 13.sp, lineHeight = 17.sp); Text("$category · ${when { inThisStop -> "담김"; else -> "담기" }}", color = if (category == "선택") Color(0xFF6B5500) else dark.copy(alpha = 0.55f), fontSize = 10.sp, maxLines = 1) } }
    }
}

/*
 * Lets a driver pick which numbered site (1 to total) of a stop to work on and hands every choice
 * to the caller through choose, so the caller owns the current site. Per-site counts are rebuilt
 * from lines on each recomposition, and a remembered flag decides whether the picker dialog shows.
 * With two or three sites, the buttons sit in one row, and tapping the current one opens the
 * dialog. Other totals show a summary of the current site instead, and above three sites a
 * previous/picker/next bar is added.
 */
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
                BinStep(prev, site > 1) {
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
                BinStep(next, site < total) {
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

/*
 * Provides the Compose editor for one product's quantity at a collection site. The text field
 * state starts from a draft or the current count, passes every edit through
 * normalizeQuantityInput, and is parsed to an Int on each recomposition. That parsed value feeds
 * the +5/+10 shortcuts and the Save button, which hands it to onSave, while both system back and
 * Cancel call onCancel.
 */
// Quantity editor for one product at a collection site (site 0 means self-collection).
@Composable
internal fun Quantity(
    product: Product,
    site: Int,
    current: Int,
    draft: String,
    onCancel: () -> Unit,
    onSave: (Int) -> Unit,
) {
    // A non-empty draft wins over the current count, so draft "" with current 3 seeds "3", with
    // the cursor placed after the last digit.
    val initial = draft.ifEmpty { current.toString() }
    // Keeps text and selection across recreation, and the initializer runs only once, so later
    // changes to draft or current do not reset what was typed.
    var value by rememberSaveable(stateSaver = TextFieldValue.Saver) {
        mutableStateOf(TextFieldValue(initial, TextRange(initial.length)))
    }
    val focusManager = LocalFocusManager.current
    val focusRequester = remember { FocusRequester() }
    // This is null when the field is empty or unparseable, which disables Save and makes the
    // shortcuts count from 0.
    val typed = value.text.toIntOrNull()
    // The key is a remembered FocusRequester, so focus is requested once when the editor enters
    // composition.
    LaunchedEffect(focusRequester) { focusRequester.requestFocus() }
    // System back discards the edit exactly like the Cancel button.
    BackHandler(onBack = onCancel)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            (if (site == 0) "자가회수 · 현재 " else "${site}번 수거함 · 현재 ") + current + "대",
            color = Teal,
            fontWeight = FontWeight.Bold,
        )
        Text("${product.name} 수량", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(
            value = value,
            onValueChange = { value = normalizeQuantityInput(it, ignoreClear = true) },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequester)
                .testTag("quantity"),
            label = { Text("수량 (현재 + 추가)") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
            singleLine = true,
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // Clearing empties the text, so typed becomes null and Save stays disabled until a
            // number is entered.
            TextButton(onClick = { value = TextFieldValue("") }) {
                Text("지우기")
            }
            // Each shortcut adds to the parsed value and is disabled when the result would pass
            // 9,999; at 9,990, +5 gives 9,995 while +10 would give 10,000 and is off.
            listOf(5, 10).forEach { delta ->
                TextButton(
                    onClick = { value = TextFieldValue((typed ?: 0).plus(delta).toString()) },
                    enabled = (typed ?: 0).plus(delta) <= 9_999,
                ) { Text("+$delta") }
            }
        }
        // Save is enabled only when typed is non-null, so the !! in onClick cannot fail, and a
        // zero gets a red button and a distinct label.
        val disabled = typed == null
        Button(
            onClick = { onSave(typed!!) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp),
            enabled = !disabled,
            shape = Corner,
            colors = if (typed == 0)
                ButtonDefaults.buttonColors(containerColor = Color(0xFFB44237))
            else ButtonDefaults.buttonColors(),
        ) { Text(if (typed == 0) "수거 안 함으로 저장" else "저장") }
        TextButton(onClick = onCancel, modifier = Modifier.fillMaxWidth()) { Text("취소") }
    }
}

/**
 * Rounded shape used by the Save button.
 */

/** A quantity already typed for a product, used to prefill its line when the product is added. */
typealias LineDraft = Line

/** The outcome of checking whether a product may be added to the visit. */
sealed interface Admission {
    class Deny(val reason: String) : Admission
    object Warn : Admission
}

/** A product outside the appliance catalogue has no category and cannot be added. */
private val Product.isLocked: Boolean get() = appliances[id] == null
private val Product.isGift: Boolean get() = false

private fun findItem(m: FieldModel, name: String): Product? = m.board?.products?.firstOrNull { it.name == name || it.id == name }

private fun addedSameItem(line: Line, known: Product?, name: String) = if (known != null) line.item.id == known.id else line.item.name == name

/** A locked product is refused; one already in this stop only warns. */
private fun admission(known: Product, m: FieldModel, inThisStop: Boolean): Admission? = when {
    known.isLocked -> Admission.Deny("${known.name}은(는) 분류가 없어 담을 수 없습니다.")
    inThisStop || m.busy -> Admission.Warn
    else -> null
}

private fun denyMessage(adm: Admission.Deny) = adm.reason

fun FieldModel.error(text: String) { message = text }

/** Adds the product at the line's site, with its prefilled quantity or one. */
private fun addProduct(name: String, known: Product?, lines: List<Line>, m: FieldModel, line: Line, prefill: Map<String, LineDraft>, activeLine: MutableState<String?>) {
    val product = known ?: Product(name, name)
    m.quick(product, line.site, prefill[name]?.qty ?: 1)
    activeLine.value = product.id
}

/** Picking the current site again opens the search; another site becomes the form's site. */
private fun visitSite(m: FieldModel, current: Int, s: Stop, site: Int, focus: FocusManager, selecting: Boolean, cat: MutableState<String>, onSearch: () -> Unit) {
    if (m.busy || site !in 1..s.sites) return
    if (site == current) return onSearch()
    focus.clearFocus()
    m.update(m.form.copy(site = site))
    cat.value = if (selecting) "선택" else "전체"
}

@Composable
private fun SiteIcon(s: Stop, site: Int) = Text(if (s.selfPickup) "자가" else "${site}번", color = dark, fontWeight = FontWeight.Bold)

@Composable
private fun EmptyState(text: String, action: String, click: () -> Unit) = Column(Modifier.padding(10.dp)) {
    Text(text, color = dark, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    TextButton(onClick = click) { Text(action) }
}

/** The work of a stop: self-pickup in blue, small appliances in green. */
@Composable
internal fun WorkBadge(stop: Stop) = Text(stop.workName, Modifier.background(if (stop.selfPickup) Color(0xFF214E83) else Color(0xFF125A50), Corner).padding(horizontal = 8.dp, vertical = 3.dp), Color.White, 12.sp, fontWeight = FontWeight.Bold)

/** Keeps at most four digits without leading zeros; an emptied field stays empty when ignoreClear is set, else reads 0. */
fun normalizeQuantityInput(value: TextFieldValue, ignoreClear: Boolean = false): TextFieldValue {
    val text = value.text.filter(Char::isDigit).take(4).toIntOrNull()?.toString() ?: if (ignoreClear) "" else "0"
    return TextFieldValue(text, TextRange(text.length))
}

/** The site's lines and the button that finishes entering them. */
@Composable
private fun draftSheet(lines: List<Line>, hasLines: Boolean, line: Line, activeLine: MutableState<String?>, m: FieldModel, idx: Int, focus: FocusManager, haptic: HapticFeedback, s: Stop, editing: MutableState<String?>, draft: VisitDraft, selecting: Boolean, finishing: Boolean, onDone: () -> Unit, extraLarge: Boolean, confirming: MutableState<Boolean>) {
    Column(Modifier.fillMaxWidth().padding(10.dp)) {
        lines.filter { it.site == idx }.forEach { Text("${it.item.tileName} ${it.qty}대", color = if (it.item.id == activeLine.value) teal else dark, fontSize = if (extraLarge) 17.sp else 14.sp) }
        Button(onClick = { focus.clearFocus(); if (finishing) confirming.value = true else onDone() }, Modifier.fillMaxWidth(), enabled = (hasLines || draft.zero) && !m.busy) { Text(if (finishing) "수거 완료" else "확인") }
    }
}
