/*
 * Keeps a quantity text field in a MutableState<TextFieldValue>: typed edits pass through
 * onAmountChange, which accepts only strings of up to four digits, while setAmount, resetAmount
 * and addToAmount write a number back with the cursor at its end. Button labels and top-level
 * Compose state for search, site filter, selected product and last undo sit alongside.
 */
package kr.privavik.driver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/** 입력 문자열 전체가 선택된 상태로 수량 입력을 시작합니다. */
private fun initialAmountState(text: String): MutableState<TextFieldValue> =
    mutableStateOf(TextFieldValue(text, TextRange(0, text.length)))

private fun MutableState<TextFieldValue>.setAmountValue(value: TextFieldValue) {
    this.value = value
}

/** 수량을 문자열로 바꾸고 커서를 끝에 둡니다. */
private fun MutableState<TextFieldValue>.setAmount(amount: Int) {
    val text = amount.toString()
    setAmountValue(TextFieldValue(text, TextRange(text.length)))
}

/**
 * 숫자로만 된 4자리 이하의 입력만 수량으로 저장합니다.
 */
private fun MutableState<TextFieldValue>.onAmountChange(newValue: TextFieldValue) {
    // Length is checked first; an empty string passes both checks and is stored, while "12345" is
    // dropped and the field keeps its previous text.
    if (newValue.text.length > 4) return
    if (newValue.text.any { character -> character !in '0'..'9' }) return
    setAmountValue(newValue)
}

/** 키보드 완료 버튼으로 입력 포커스를 닫습니다. */
private fun clearFocusOnDone(focusManager: FocusManager, keyboardActions: KeyboardActionScope) {
    focusManager.clearFocus()
}

private fun MutableState<TextFieldValue>.resetAmount() = setAmount(0)

/** 현재 수량에 지정한 값을 더합니다. */
private fun MutableState<TextFieldValue>.addToAmount(current: Int?, delta: Int) {
    // A null current counts as zero, so delta 5 gives "5"; this path skips onAmountChange, so 9999
    // plus 1 stores "10000".
    setAmount((current ?: 0) + delta)
}

@Composable
private fun RowScope.plusLabel(amount: Int) {
    Text("+${amount}대")
}

/** 수량이 입력된 경우에만 수량을 전달합니다. */
private fun notifyQuantity(quantity: Int?, onQuantity: (Int) -> Unit) {
    quantity?.let(onQuantity)
}

/** 수량이 0이면 버튼이 품목 삭제로 바뀝니다. */
@Composable
private fun RowScope.applyLabel(quantity: Int?) {
    // A null quantity also shows the apply label.
    Text(if (quantity == 0) "품목 삭제" else "적용")
}

private var searchText: String by mutableStateOf("")

private var siteFilter: String by mutableStateOf("전체")

private var selectedProduct: Product? by mutableStateOf(null)

private var lastUndo: QuantityUndo? by mutableStateOf(null)
