/*
 * Holds Compose content lambdas for a history screen: icons, button labels, month-step arrows and
 * a no-records message. Each is a top-level value created once, so every caller reuses the same
 * instance. The RowScope and ColumnScope receivers limit where each lambda can be placed.
 */
package kr.privavik.driver

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val backIcon: @Composable (() -> Unit) = { Symbol(Glyph.Back, teal, 22.dp) }

val historyButtonLabel: @Composable (RowScope.() -> Unit) = { Text("‹  방문 목록") }

internal val refreshIcon: @Composable (() -> Unit) = { Symbol(Glyph.Refresh, teal, 22.dp) }

internal val refreshLabel: @Composable (RowScope.() -> Unit) = { Text("새로고침") }

/**
 * A bare arrow gives screen readers nothing to speak, so semantics adds the spoken label "previous
 * month"; nextMonthText does the same for "next month".
 */
val previousMonthText: @Composable (() -> Unit) = { Text("‹", fontSize = 26.sp, modifier = Modifier.semantics { contentDescription = "이전 달" }) }

val nextMonthText: @Composable (() -> Unit) = { Text("›", fontSize = 26.sp, modifier = Modifier.semantics { contentDescription = "다음 달" }) }

val emptyHistoryText: @Composable (ColumnScope.() -> Unit) = { Text("이날 전송한 수거 내역이 없습니다.", color = slate) }

val receiptDetailLabel: @Composable (RowScope.() -> Unit) = { Text("수거 상세  ›") }
