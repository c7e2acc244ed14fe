/*
 * Fixed Korean labels and icons for the collection screen's buttons, titles and dialogs, each
 * wrapped in its own composable so callers drop them in without arguments. Functions with a
 * RowScope receiver can only be called inside a row, such as a button's content lambda.
 */
package kr.privavik.driver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The RowScope receiver is unused in the body; it only limits where this can be called.
 */
@Composable
internal fun RowScope.ViewAgainButtonText() {
    Text("다시 보기")
}

/**
 * Tint and size are fixed here, so callers cannot change them.
 */
@Composable
internal fun BackIcon() {
    Symbol(Glyph.Back, Color.White, 22.dp)
}

@Composable
internal fun ItemSearchTitle() {
    Text("품목 검색")
}

@Composable
internal fun RowScope.CloseButtonText() {
    Text("닫기")
}

@Composable
internal fun RowScope.ViewAllButtonText() {
    Text("전체 보기")
}

@Composable
internal fun RowScope.ReorderEditButtonText() {
    Text("순서 편집", fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

@Composable
internal fun RowScope.RevertButtonText() {
    Text("되돌리기", fontWeight = FontWeight.Bold)
}

@Composable
internal fun QuantityResetText() {
    Text("수량 초기화")
}

@Composable
internal fun RowScope.CancelButtonText() {
    Text("취소")
}

@Composable
internal fun RowScope.SearchIconText() {
    IconText(Glyph.Search, "검색", Teal, true)
}

/**
 * The ▾ is part of the text, not a separate icon, so it takes the text's font and size.
 */
@Composable
internal fun RowScope.NumberSelectButtonText() {
    Text("번호 선택 ▾", fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
}

/**
 * Shows the same label as CloseButtonText; editing one leaves the other unchanged.
 */
@Composable
internal fun RowScope.CloseDialogButtonText() {
    Text("닫기")
}

@Composable
internal fun QuantityUnitLabel() {
    Text("수량 (대)")
}

/**
 * Always shows zero; no count is passed in to format.
 */
@Composable
internal fun RowScope.ZeroUnitsText() {
    Text("0대")
}

/**
 * Shows the same label as CancelButtonText; editing one leaves the other unchanged.
 */
@Composable
internal fun RowScope.CancelDialogButtonText() {
    Text("취소")
}
