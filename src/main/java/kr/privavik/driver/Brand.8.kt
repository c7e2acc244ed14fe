/*
 * Builds the filter and search helpers and the collapsible section that groups completed visits at
 * the end of a stop list. The filter, search and expanded flags are separate MutableState holders,
 * so a caller creates each with the new*State factories and passes them back into the FocusManager
 * helpers. Each of those helpers changes state first and then clears focus, which dismisses the
 * keyboard or any focused field after the change. VisitProgress splits a group of stops into
 * finished and unfinished ones. It shows the unfinished ones directly and hides the finished ones
 * behind a header row that toggles.
 */
package kr.privavik.driver

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// This part of the Brand file holds the filter helpers and the collapsible visit progress section.
// Members declared in other parts and used here:
// @Composable fun VisitRows(model: FieldModel, stops: List<Stop>, showRegion: Boolean)
// @Composable fun Symbol(icon: Glyph, color: Color, size: Dp)
// fun visitProgressState(): MutableState<Boolean>
// fun visitProgressExpanded(state: MutableState<Boolean>): Boolean
// fun toggleVisitProgress(state: MutableState<Boolean>)
// fun setFilter(state: MutableState<String?>, s: String?)
// fun setSearch(state: MutableState<String>, s: String)
private val border = Color(0xFFD9E6E0)
/**
 * Background of the progress header while it is expanded; white is used when collapsed.
 */
private val pale = Color(0xFFE1F3EC)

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
    setSearch(state, text)
}

internal fun FocusManager.toggleExpanded(state: MutableState<Boolean>) {
    state.toggle()
    clearFocus()
}

internal fun FocusManager.submitFilter(state: MutableState<String?>, s: String?) {
    setFilter(state, s)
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
    setSearch(search, "")
    if (!searching) {
        expanded.dismiss()
        setFilter(filter, null)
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
    val state: MutableState<Boolean> = rememberSaveable(group.first().round) { visitProgressState() }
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
    val label = if (visitProgressExpanded(state)) "접기" else "펼치기"
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(if (visitProgressExpanded(state)) pale else Color.White).border(1.dp, border, RoundedCornerShape(12.dp)).clickable(onClick = { toggleVisitProgress(state) }, onClickLabel = label, role = Role.Button).heightIn(min = 48.dp).padding(horizontal = 12.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
        Symbol(Glyph.Check, teal, 18.dp)
        Text("수거 완료 ${ready.size}곳", Modifier.weight(1f), color = dark, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text(label, color = teal, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        Symbol(if (visitProgressExpanded(state)) Glyph.FoldUp else Glyph.FoldDown, teal, 17.dp)
    }
    // Ready stops are composed only while expanded, so collapsing removes their rows entirely.
    if (visitProgressExpanded(state)) {
        Spacer(Modifier.height(4.dp))
        VisitRows(m, ready, showRegion)
    }
}
