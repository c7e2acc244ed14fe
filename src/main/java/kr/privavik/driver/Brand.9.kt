/*
 * Renders the matching stops as one rounded, bordered white column, with a StopCard per stop keyed
 * by stop id so each row keeps its state when the list reorders. Each card is told whether its
 * name is shared by other stops on the board.
 */
package kr.privavik.driver

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private val Border = Color(0xFFD9E6E0)

@Composable
fun VisitRows(m: FieldModel, matches: List<Stop>, showRegion: Boolean) {
    // With no board, the counts stay empty and every card gets false.
    val stops = m.board?.stops
    // How many stops on the board share each name, ignoring the bracketed prefix.
    val counts = remember(stops) {
        (stops ?: emptyList()).groupingBy { it.name.substringAfter("] ").trim() }.eachCount()
    }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.White)
            .border(1.dp, Border, RoundedCornerShape(14.dp))
    ) {
        matches.forEachIndexed { i, stop ->
            key(stop.id) {
                // The first row gets no divider above it.
                if (i > 0) {
                    // A thicker divider marks the start of a new region.
                    HorizontalDivider(
                        thickness = if (matches[i - 1].regionName != stop.regionName) 5.dp else 1.dp,
                        color = Border,
                    )
                }
                // If the board holds "[A] Main" and "[B] Main", both count 2, so the flag is true;
                // a stop missing from the board counts 0.
                StopCard(m, stop, (counts[stop.name.substringAfter("] ").trim()] ?: 0) > 1, showRegion)
            }
        }
    }
}
