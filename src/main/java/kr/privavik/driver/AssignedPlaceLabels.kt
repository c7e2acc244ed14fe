/*
 * Top-level composable lambdas with fixed Korean texts for closing, cancelling or confirming a
 * pickup-location change; the RowScope ones suit row-based content such as button slots.
 */
package kr.privavik.driver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val closeLabel: @Composable RowScope.() -> Unit = {
    Text(text = "닫기")
}

/**
 * This lambda has no RowScope receiver, so it fits slots that take a plain composable.
 */
internal val changeQuestionText: @Composable () -> Unit = {
    Text(text = "수거처를 변경할까요?")
}

internal val changeLabel: @Composable RowScope.() -> Unit = {
    Text(text = "수거처 변경")
}

private val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = "취소")
}
