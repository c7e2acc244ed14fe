/*
 * Holds one confirm label with a RowScope receiver, created once at top level for reuse.
 */
package kr.privavik.driver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val confirmLabel: @Composable (RowScope.() -> Unit) = { Text("확인") }
