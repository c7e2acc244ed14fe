/*
 * Builds a centered, bold text label for a collection category and provides a helper that drops
 * the current focus and then sets a shared boolean state to true.
 */
package kr.privavik.driver

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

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
