/*
 * Draws one selectable product tile whose fill, icon color and count reflect how many of that
 * product are counted. ProductTile chooses, through largePhoneText(), between a compact
 * icon-name-count row and a taller centered card with a corner badge. The caller owns the count,
 * enablement, selection and click handler.
 */
package kr.privavik.driver

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Edge = Border

@Composable
fun ProductTile(product: Product, count: Int, enabled: Boolean, chosen: Boolean, click: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    // Any positive count marks the tile collected, which tints the fill and icon and shows the
    // number; zero or negative counts show neither.
    val collected = count > 0
    val fill = if (collected) Color(0xFFE7F0FF) else Color.White
    // Selection raises the border from 1 to 2 dp and swaps Edge for the blue accent, independent
    // of whether the tile is collected.
    val border = BorderStroke(if (chosen) 2.dp else 1.dp, if (chosen) Color(0xFF225AA2) else Edge)
    // The state description carries the count with a unit suffix even at zero, so accessibility
    // services still announce 0 while no number is drawn.
    Surface(onClick = click, enabled = enabled, shape = shape, color = fill, border = border, modifier = Modifier.fillMaxWidth().semantics { stateDescription = "${count}대" }) {
        // The row layout gives the name the leftover width through weight(1f), so the count stays
        // at the trailing end.
        if (largePhoneText()) {
            Row(Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                ProductIcon(product, if (collected) Color(0xFF225AA2) else Color(0xFF37665C), Modifier.size(22.dp))
                Text(product.tileName, color = Dark, fontSize = 14.sp, lineHeight = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                if (collected) Text(count.toString(), color = Color(0xFF225AA2), fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        } else {
            Box(Modifier.heightIn(min = 78.dp), contentAlignment = Alignment.TopStart) {
                Column(Modifier.align(Alignment.Center).padding(horizontal = 3.dp, vertical = 8.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                    ProductIcon(product, if (collected) Color(0xFF225AA2) else Color(0xFF37665C), Modifier.size(26.dp))
                    Spacer(Modifier.height(6.dp))
                    // Names longer than 7 characters shrink from 15 to 13 sp; an 8-character name
                    // renders at 13 sp.
                    Text(product.tileName, color = Dark, fontSize = if (product.tileName.length > 7) 13.sp else 15.sp, lineHeight = 18.sp, textAlign = TextAlign.Center, fontWeight = FontWeight.Bold)
                }
                // The badge is aligned to the Box's top-right corner over the column, with only
                // its bottom-start corner rounded.
                if (collected) Text(count.toString(), color = Color.White, fontSize = 12.sp, lineHeight = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.TopEnd).background(Color(0xFF225AA2), RoundedCornerShape(bottomStart = 9.dp)).padding(horizontal = 5.dp, vertical = 1.dp))
            }
        }
    }
}
