/*
 * Composable parts of a dialog that clears recorded quantities for a stop. The caller owns the
 * resetAll state and passes the same instance to StopQuantityContent and ResetQuantitiesButton.
 * The radio rows write that state, and the button reads it for its label, its enabled flag and the
 * scope it hands to onResetScope.
 */
package kr.privavik.driver

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// 수거처가 여럿인 단지에서는 지울 범위(이번 수거처만 / 단지 전체)를 고르게 한다.
@Composable
private fun StopQuantityContent(stop: Stop, draft: VisitDraft, totalCount: Int, resetAll: MutableState<Boolean>, resetCount: Int) {
    Column(Modifier.verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.Start) {
        Text(stop.name, fontWeight = FontWeight.Bold)
        // The scope choice appears only when the stop has several sites and the draft is not a
        // zero-count confirmation; every other case shows one fixed message.
        if (stop.sites > 1 && !draft.zero) {
            // mapOf keeps insertion order, so the single-site row (false) is listed before the
            // whole-complex row (true).
            mapOf(false to "${draft.site}번만 수거함", true to "단지 전체").forEach { (all, label) ->
                val count = if (all) totalCount else resetCount
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 50.dp).clickable { resetAll.value = all },
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
                ) {
                    // onClick is null, so the row's clickable handles selection and the whole row
                    // of at least 50dp is the tap target.
                    RadioButton(selected = resetAll.value == all, onClick = null)
                    Text("$label · ${count}대", Modifier.padding(start = 10.dp))
                }
            }
        } else {
            Text(if (draft.zero) "수거 0대 확인을 취소합니다." else "현재 수거처 ${totalCount}대를 모두 지웁니다.")
        }
    }
}

@Composable
private fun ResetQuantitiesButton(
    onResetScope: (Boolean) -> Unit, // true = 단지 전체, false = 이번 수거처만
    resetCount: Int,
    resetAll: MutableState<Boolean>,
    draft: VisitDraft,
) {
    Button(
        onClick = { onResetScope(resetAll.value) },
        enabled = resetAll.value || resetCount > 0,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0xFFB44237),
        ),
    ) {
        Text(if (resetAll.value) "전체 지우기" else "${draft.site}번만 지우기")
    }
}

@Composable
private fun ResetCancelButton(onDismiss: () -> Unit) {
    // Closes the dialog without calling onResetScope.
    TextButton(
        onClick = onDismiss,
    ) { Text("돌아가기") }
}
