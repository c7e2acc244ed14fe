/*
 * Supplies fixed composable lambdas for a product-order editing screen: Korean button labels, two
 * dialog titles and a back icon. Because each is a top-level val, every caller reuses one lambda
 * instance rather than creating a new one. The RowScope receivers let the labels be passed to
 * Row-scoped content slots, while the plain () -> Unit ones suit title or icon slots.
 */
package kr.privavik.driver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal val emptyItemsBackLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "돌아가기 · 등록된 품목이 없습니다."
    )
}

internal val discardLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "저장 안 함"
    )
}

internal val keepEditingLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "계속 편집"
    )
}

internal val unsavedOrderTitle: @Composable () -> Unit = {
    Text(
        text = "바꾼 순서를 저장하지 않고 나갈까요?"
    )
}

internal val resetToDefaultLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "기본 순서로"
    )
}

/**
 * This has the same text as cancelLabel but is a separate lambda, so either can be changed without
 * touching the other.
 */
internal val resetCancelLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "취소"
    )
}

internal val resetOrderTitle: @Composable () -> Unit = {
    Text(
        text = "기본 순서로 돌릴까요?"
    )
}

private val backIcon: @Composable () -> Unit = {
    Symbol(
        icon = Glyph.Back,
        color = dark
    )
}

internal val defaultOrderLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "기본 순서"
    )
}

private val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "취소"
    )
}

/**
 * This is the only label here that sets its own size and weight; the others take the surrounding
 * text style.
 */
internal val saveOrderLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "순서 저장",
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold
    )
}

internal val moveToFrontLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "맨 앞으로"
    )
}
