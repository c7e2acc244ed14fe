/*
 * Orders stops for display, draws a coloured region badge for each stop, and shows a row of filter
 * chips with how many visible stops fall in each region. The caller owns the selected region: the
 * chips only report a choice through the callback, and null means no region filter.
 */
package kr.privavik.driver

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Slate = Color(0xFF48675F)

// Keeps stops grouped by round; within each round, stops are grouped by region
// and the unassigned region ("미지정") goes last.
internal fun List<Stop>.byVisitRegion(): List<Stop> =
    groupBy { it.round }
        .flatMap { (_, roundStops) ->
            roundStops.groupBy { it.regionName }
                .entries.sortedBy { it.key == "미지정" }
                .flatMap { it.value }
        }

@Composable
private fun RegionLabel(stop: Stop) {
    // The colour is picked from region, but the badge text is regionName. Any region other than
    // the three listed gets Slate text on a pale background.
    val (foreground, background) = when (stop.region) {
        "여주시" -> Color(0xFF604395) to Color(0xFFF0EAFF)
        "제천시" -> Color(0xFF80500E) to Color(0xFFFFEDCC)
        "청주시" -> Color(0xFF215588) to Color(0xFFE3EFFF)
        else -> Slate to Color(0xFFE8F0EE)
    }
    Text(
        stop.regionName,
        color = foreground,
        modifier = Modifier
            .widthIn(max = 94.dp)
            .background(background, RoundedCornerShape(5.dp))
            .padding(horizontal = 5.dp),
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 19.sp
    )
}

@Composable
private fun RegionChoices(
    regions: List<String>,
    visible: List<Stop>,
    selected: String?,
    choose: (String?) -> Unit
) {
    // The counts come only from visible stops, so a region in regions with no visible stop shows
    // 0.
    val counts = visible.groupingBy { it.regionName }.eachCount()
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // A null entry goes first and is the all-stops chip, labelled "전체". For example, with 5
        // visible stops, 2 of them in "여주시", the chips read "전체 5" and "여주시 2".
        listOf<String?>(null).plus(regions).forEach { region ->
            val count = region?.let { counts[it] ?: 0 } ?: visible.size
            FilterChip(
                selected = selected == region,
                onClick = remember(choose, region) { { choose(region) } },
                label = {
                    Text(
                        (region ?: "전체") + " " + count,
                        maxLines = 1,
                        fontWeight = FontWeight.Bold,
                        fontSize = 14.sp
                    )
                },
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = Color.White,
                    selectedContainerColor = teal,
                    selectedLabelColor = Color.White
                ),
                shape = RoundedCornerShape(12.dp)
            )
        }
    }
}
