/*
 * Draws the collection screen's top bar as a single row: a back button, a title area and an
 * optional reset button. The caller supplies the back callback and the askReset state, so the bar
 * only reports user intent and does no navigation or resetting itself. The title area shows either
 * a status heading built from the stop name or the assigned place, depending on showStatus.
 */
package kr.privavik.driver

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.text.substringAfter

// Top bar of the collection screen: a back button, the status label or assigned place,
// and the reset button.
@Composable
private fun TopBarContent(model: FieldModel,
    stop: Stop,
    showStatus: Boolean,
    draft: VisitDraft,
    lines: List<CollectionLine>,
    showReset: Boolean,
    focus: FocusManager,
    askReset: MutableState<Boolean>,
    onBack: () -> Unit) {
    // Reset is allowed only when nothing is busy and there is something to clear: at least one
    // line, or a draft marked zero. For example, no lines with zero true still enables it.
    val resetEnabled = !model.busy && (!lines.isEmpty() || draft.zero)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Going back is blocked while the model is busy.
        IconButton(
            onClick = onBack,
            modifier = Modifier.semantics { contentDescription = "수거 화면으로 돌아가기" },
            enabled = !model.busy,
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = Color.White)
        }
        // The weight takes all leftover width, which keeps the reset button pinned to the right
        // edge.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            if (showStatus) {
                // substringAfter keeps the text after the first "] ", so "[A3] Main St" becomes
                // "Main St · 수거 현황"; a name without "] " is shown whole.
                Text(
                    stop.name.substringAfter("] ") + " · 수거 현황",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                )
            } else {
                AssignedPlace(model, stop, dark = true)
            }
        }
        if (showReset) {
            // Clearing focus first closes any active text field. The click itself resets nothing;
            // it only sets askReset for the caller.
            TextButton(
                onClick = {
                    focus.clearFocus()
                    askReset.value = true
                },
                enabled = resetEnabled,
            ) {
                // The label color checks lines and zero but not busy.
                Text(
                    "초기화",
                    color = if (lines.isEmpty() && !draft.zero) {
                        // dimmed label while there is nothing to reset
                        Color(0xFFB2D6CA)
                    } else {
                        Color.White
                    },
                )
            }
        }
    }
}
