/*
 * Draws a radio-style selectable button that shows a number over an amount and fits its label to
 * the width it is given. The caller owns the state: it passes `active` and `click`, and no state
 * is kept here. Inside `BoxWithConstraints`, the button's width is turned into font-scaled units.
 * Those units set the font size, choose a short or long number label, and decide whether an extra
 * amount prefix and a check glyph appear. When `active` is true, the button uses a teal fill and
 * white text.
 */
package kr.privavik.driver

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// This file shows part of the collection screen: the site selection button, its
// labels and its inner layout.
private val Subtle = slate

@Composable
private fun SiteButton(number: Int, amount: Int, active: Boolean, modifier: Modifier, click: () -> Unit) {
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
