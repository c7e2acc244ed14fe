/*
 * Provides fixed composable content for calling during a visit: a 22dp teal call symbol, button
 * content pairing the call glyph with a label and dim set, and a close label.
 */
package kr.privavik.driver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal val callIcon: @Composable () -> Unit = {
    Symbol(icon = Glyph.Call, color = teal, size = 22.dp)
}

internal val callButtonContent: @Composable RowScope.() -> Unit = {
    IconText(icon = Glyph.Call, text = "전화 걸기", color = Slate)
}

private val closeLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "닫기"
    )
}
