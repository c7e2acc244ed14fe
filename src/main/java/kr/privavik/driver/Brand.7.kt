/*
 * Filters the visit list through an optional name/address search, a split chip and a region
 * chooser, then hands the remaining visits to content. Search and split exist only when there are
 * at least 8 visits or more than one round, and region choices only when there are at least two
 * regions. Region, query and split are saveable state. Split partitions visits with m.canOpen, and
 * the region filter is applied after that. Closed visits that are hidden are shown as a count
 * summary, and the empty state offers a reset.
 */
package kr.privavik.driver

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Muted text color shared by the closed-visit summary and the empty-state message.
 */
private val Slate = Color(0xFF48675F)

// 방문 목록 위에 단지 검색, 나누기 칩, 지역 선택을 두고 걸러진 방문을 content로 넘긴다.
@Composable
fun VisitFilter(m: FieldModel, stops: List<Stop>, content: @Composable (List<Stop>, Boolean, Boolean) -> Unit) {
    // 미지정 지역은 맨 뒤로 보낸다.
    val regions = remember(stops) { stops.map { it.regionName }.distinct().sortedBy { it == "미지정" } }
    val showRegionChoices = regions.size > 1
    // 방문이 8건 이상이거나 회차가 둘 이상이면 검색·나누기를 연다.
    val showPlaceSearch = if (stops.size >= 8) true else stops.map { it.round }.distinct().size > 1
    // With neither control needed, every stop passes through unfiltered and no filter state is
    // remembered.
    if (!showPlaceSearch && !showRegionChoices) {
        content(stops, false, false)
        return
    }
    // A null region means every region is shown.
    var region by rememberSaveable { mutableStateOf<String?>(null) }
    // 목록에 없는 지역이 저장돼 있으면 선택이 없는 것으로 본다.
    val activeRegion = region?.takeIf { it in regions }
    // Both are keyed on showPlaceSearch, so if it flips (say, stops drop from 8 to 7 in a single
    // round), the query resets to empty and split resets to off.
    var query by rememberSaveable(showPlaceSearch) { mutableStateOf("") }
    var split by rememberSaveable(showPlaceSearch) { mutableStateOf(false) }
    // Clears a saved region that is gone from the new regions list, so it cannot become active
    // again when that region returns.
    LaunchedEffect(regions) {
        if (activeRegion == null) region = null
    }
    val focus = LocalFocusManager.current
    // 되돌아온 방문이 검색어나 지역 선택에 가려지지 않게 필터를 풀어 준다.
    m.savedVisitId?.let { sId ->
        LaunchedEffect(sId) {
            // If the restored visit is not among the current stops, the filters stay as they are.
            val restored = stops.find { it.id == sId } ?: return@LaunchedEffect
            if (!matchesPlace(restored, query)) query = ""
            // The region is switched only while a region filter is active; with no region
            // selected, the visit is already in view.
            if (activeRegion != null && restored.regionName != activeRegion) region = restored.regionName
        }
    }
    // Region ordering is remembered per stops list, but the query filter reruns on every
    // recomposition.
    val pool = remember(stops) { if (showRegionChoices) byVisitRegion(stops) else stops }
        .let { byName -> if (showPlaceSearch) byName.filter { matchesPlace(it, query) } else byName }
    // 나누기가 켜지면 열 수 있는 방문과 닫힌 방문을 가른다.
    val (open, closed) = if (showPlaceSearch && split) pool.partition { m.canOpen(it) } else pool to emptyList()
    // The region filter runs after the partition, so open still holds every region when it is
    // passed to RegionChoices.
    val visible = if (activeRegion == null) open else open.filter { it.regionName == activeRegion }
    val closedInFocus = if (activeRegion == null) closed else closed.filter { it.regionName == activeRegion }
    // 닫힌 방문 요약은 검색이나 지역으로 좁혔을 때, 보이는 방문이 없거나 검색 중일 때만 보인다.
    val showClosed = (query.isNotBlank() || activeRegion != null) && closedInFocus.isNotEmpty() &&
        (visible.isEmpty() || query.isNotBlank())
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (showPlaceSearch) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                PlaceSearch(query, { query = it }, Modifier.weight(1f), "단지명·주소 검색")
                Spacer(Modifier.width(8.dp))
                FilterChip(
                    split,
                    { focus.clearFocus(); split = !split },
                    { Text("나누기", maxLines = 1, softWrap = false) },
                    Modifier.heightIn(min = 48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = FilterChipDefaults.filterChipColors(
                        containerColor = Color.White,
                        selectedContainerColor = teal,
                        selectedLabelColor = Color.White
                    )
                )
            }
        }
        if (showRegionChoices) RegionChoices(regions, open, activeRegion) { region = it; focus.clearFocus() }
    }
    if (showClosed) {
        // The branch order decides the label: a visit with a receipt counts as "완료" even if
        // m.entry also returns a value. For example, two receipted visits and one held visit give
        // "완료 2 · 보류 1".
        val counts = closedInFocus.groupingBy {
            when {
                it.receipt.isNotEmpty() -> "완료"
                m.entry(it) != null -> "전송 대기"
                it.state == "held" -> "보류"
                it.state == "cancelled" -> "취소"
                else -> "조회만 가능"
            }
        }.eachCount()
        Row(
            Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(12.dp)).padding(start = 12.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                counts.entries.joinToString(" · ") { "${it.key} ${it.value}" },
                Modifier.weight(1f),
                Slate,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 20.sp
            )
            // Turning split off merges closed visits back into the list; the label depends on
            // whether any open visit is showing.
            TextButton({ focus.clearFocus(); split = false }) {
                Text(if (visible.isEmpty()) "모두 보기" else "함께 보기")
            }
        }
    } else if (visible.isEmpty()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // If split is on with no query, the list is empty because every visit is closed, so
            // the message says none remain.
            val searching = split && query.isNotBlank()
            Text(if (split && !searching) "남은 방문이 없어요" else "검색 결과가 없어요", Modifier.weight(1f), Slate)
            // Clears the query and region; split stays on only when the empty result came from a
            // search.
            TextButton({
                focus.clearFocus()
                query = ""
                region = null
                if (!searching) split = false
            }) {
                Text(if (searching) "검색 지우기" else "전체 보기")
            }
        }
    }
    // Content is never called with an empty list. Its flags tell whether region choices are shown
    // and whether a non-blank search is in effect.
    if (visible.isNotEmpty()) content(visible, showRegionChoices, showPlaceSearch && query.isNotBlank())
}
