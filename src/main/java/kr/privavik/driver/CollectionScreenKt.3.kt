/*
 * Provides the Compose editor for one product's quantity at a collection site. The text field
 * state starts from a draft or the current count, passes every edit through
 * normalizeQuantityInput, and is parsed to an Int on each recomposition. That parsed value feeds
 * the +5/+10 shortcuts and the Save button, which hands it to onSave, while both system back and
 * Cancel call onCancel.
 */
package kr.privavik.driver

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.Color

// Quantity editor for one product at a collection site (site 0 means self-collection).
@Composable
private fun Quantity(
    product: Product,
    site: Int,
    current: Int,
    draft: String,
    onCancel: () -> Unit,
    onSave: (Int) -> Unit,
) {
    // A non-empty draft wins over the current count, so draft "" with current 3 seeds "3", with
    // the cursor placed after the last digit.
    val initial = draft.ifEmpty { current.toString() }
    // Keeps text and selection across recreation, and the initializer runs only once, so later
    // changes to draft or current do not reset what was typed.
    var value by rememberSaveable(stateSaver = TextFieldValue.Saver) {
        mutableStateOf(TextFieldValue(initial, TextRange(initial.length)))
    }
    val focusManager = LocalFocusManager.current
    val focusRequester = remember { FocusRequester() }
    // This is null when the field is empty or unparseable, which disables Save and makes the
    // shortcuts count from 0.
    val typed = value.text.toIntOrNull()
    // The key is a remembered FocusRequester, so focus is requested once when the editor enters
    // composition.
    LaunchedEffect(focusRequester) { focusRequester.requestFocus() }
    // System back discards the edit exactly like the Cancel button.
    BackHandler(onBack = onCancel)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            (if (site == 0) "자가회수 · 현재 " else "${site}번 수거함 · 현재 ") + current + "대",
            color = Teal,
            fontWeight = FontWeight.Bold,
        )
        Text("${product.name} 수량", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(
            value = value,
            onValueChange = { value = normalizeQuantityInput(it, ignoreClear = true) },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequester)
                .testTag("quantity"),
            label = { Text("수량 (현재 + 추가)") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
            singleLine = true,
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // Clearing empties the text, so typed becomes null and Save stays disabled until a
            // number is entered.
            TextButton(onClick = { value = TextFieldValue("") }) {
                Text("지우기")
            }
            // Each shortcut adds to the parsed value and is disabled when the result would pass
            // 9,999; at 9,990, +5 gives 9,995 while +10 would give 10,000 and is off.
            listOf(5, 10).forEach { delta ->
                TextButton(
                    onClick = { value = TextFieldValue((typed ?: 0).plus(delta).toString()) },
                    enabled = (typed ?: 0).plus(delta) <= 9_999,
                ) { Text("+$delta") }
            }
        }
        // Save is enabled only when typed is non-null, so the !! in onClick cannot fail, and a
        // zero gets a red button and a distinct label.
        val disabled = typed == null
        Button(
            onClick = { onSave(typed!!) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp),
            enabled = !disabled,
            shape = Corner,
            colors = if (typed == 0)
                ButtonDefaults.buttonColors(containerColor = Color(0xFFB44237))
            else ButtonDefaults.buttonColors(),
        ) { Text(if (typed == 0) "수거 안 함으로 저장" else "저장") }
        TextButton(onClick = onCancel, modifier = Modifier.fillMaxWidth()) { Text("취소") }
    }
}

/**
 * Rounded shape used by the Save button.
 */
private val Corner = RoundedCornerShape(14.dp)
