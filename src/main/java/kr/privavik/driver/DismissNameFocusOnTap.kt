/*
 * A pointer-input step for a Compose gesture loop that drops name-field focus. It reads layout
 * coordinates and focus from MutableState holders that are filled elsewhere, tests the first press
 * against the field, and then waits for release before clearing.
 */
package kr.privavik.driver

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.platform.SoftwareKeyboardController

// While the name box is focused, a press anywhere not on it releases that
// focus and hides the keyboard. The gesture is observed on the Initial pass,
// never consumed, and followed until the finger lifts before anything is
// cleared.
@Suppress("NestedBlockDepth")
internal suspend fun AwaitPointerEventScope.dismissNameFocusOnTap(
    focus: FocusManager,
    keyboard: SoftwareKeyboardController?,
    nameField: MutableState<LayoutCoordinates?>,
    entry: MutableState<LayoutCoordinates?>,
    nameFocused: MutableState<Boolean>,
) {
    // The press is seen on the Initial pass even if a child already handled it.
    val down = awaitFirstDown(
        requireUnconsumed = false,
        pass = PointerEventPass.Initial,
    )
    val field = nameField.value
    val nameEntry = entry.value
    // Both coordinates must be attached. The press is mapped from entry's local space to root
    // space before it is checked against the field's root bounds.
    if (
        nameFocused.value && field != null && field.isAttached &&
        nameEntry != null && nameEntry.isAttached &&
        !field.boundsInRoot().contains(nameEntry.localToRoot(down.position))
    ) {
        while (awaitPointerEvent(PointerEventPass.Initial)
                .changes.any { it.pressed }
        ) {
            // wait until every pointer is released
        }
        // Focus is checked again because it may have changed while the finger was down.
        if (nameFocused.value) {
            focus.clearFocus()
            keyboard?.hide()
        }
    }
}
