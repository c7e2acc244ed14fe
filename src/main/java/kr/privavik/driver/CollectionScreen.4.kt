/*
 * Supplies parts of a Compose collection screen: a stop title, search handlers and a lazy-grid
 * section of product cards with counts. The search query, search flag and selected stop name are
 * caller-owned MutableState holders that these functions write directly. Product counts live in a
 * caller-owned mutable map keyed by product id. Every path that changes the stop filter calls
 * closeSearch first.
 */
package kr.privavik.driver

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
private fun clearFocusOnDone(focusManager: FocusManager, keyboard: KeyboardActionScope) { focusManager.clearFocus() }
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
