/*
 * Top-level composable lambdas, each created once, that show the fixed Korean labels "Later" and
 * "Update notice" in a RowScope.
 */
package kr.privavik.driver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val laterLabel: @Composable RowScope.() -> Unit = {
    Text(text = "나중에")
}

internal val updateNoticeLabel: @Composable RowScope.() -> Unit = {
    Text(text = "업데이트 안내")
}
