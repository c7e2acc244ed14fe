/*
 * Adapts orderSettingsExit into a plain () -> Unit handler, passing along the close callback and
 * the shared changes and discard states.
 */
package kr.privavik.driver

import androidx.compose.runtime.MutableState
import java.util.ArrayList
import java.util.HashMap

internal class OrderSettingsExitAction(
    private val close: () -> Unit,
    private val changes: MutableState<HashMap<String, ArrayList<String>>>,
    private val discard: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        orderSettingsExit(close, changes, discard)
    }
}

/** Leaves at once when nothing changed; otherwise asks whether to discard the changes. */
internal fun orderSettingsExit(close: () -> Unit, changes: MutableState<HashMap<String, ArrayList<String>>>, discard: MutableState<Boolean>) {
    if (changes.value.isEmpty()) close() else discard.value = true
}
