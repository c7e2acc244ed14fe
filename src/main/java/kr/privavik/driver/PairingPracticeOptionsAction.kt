/*
 * Captures the model, focus manager and practice-menu state so that pairingPracticeOptions can be
 * passed around as a no-argument callback.
 */
package kr.privavik.driver

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

internal class PairingPracticeOptionsAction(
    private val model: FieldModel,
    private val focus: FocusManager,
    private val practiceMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        pairingPracticeOptions(model, focus, practiceMenu)
    }
}

/** Opens the practice menu of the pairing screen, unless the model is busy. */
internal fun pairingPracticeOptions(model: FieldModel, focus: FocusManager, practiceMenu: MutableState<Boolean>) {
    if (model.busy) return
    focus.clearFocus()
    practiceMenu.value = true
}
