/*
 * Builds the review view for a stop's quantity edits: it parses requested changes from JSON, diffs
 * two line lists into the same RequestedChange form, and renders a status row plus a dialog that
 * previews those changes. The Stop extension properties choose the label, color and summary text
 * from editStatus and correcting. RequestStatus reads them and opens ChangePreview with
 * s.requested, so the JSON and diff paths both feed the same preview.
 */
package kr.privavik.driver

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray

/**
 * A null array yields an empty list; getJSONObject and getInt throw JSONException when a field is
 * missing or has the wrong type.
 */
fun requestedChanges(data: JSONArray?): List<RequestedChange> {
    if (data == null) return emptyList()
    return (0 until data.length()).map { index ->
        val value = data.getJSONObject(index)
        RequestedChange(
            site = value.getInt("site"),
            name = value.getString("name"),
            before = value.getInt("before"),
            after = value.getInt("after"),
        )
    }
}

fun differences(before: List<Line>, after: List<Line>): List<RequestedChange> {
    // Lines are keyed by site and item id, so the same item at two sites stays separate; for
    // duplicate keys, associateBy keeps the last line.
    val previous = before.associateBy { it.site to it.item.id }
    val revised = after.associateBy { it.site to it.item.id }
    // Every key on either side is checked, so removed and added lines both appear.
    return (previous.keys + revised.keys).mapNotNull { key ->
        val old = previous[key]
        val next = revised[key]
        // Equal quantities, including the same qty on both sides, produce no entry; a side that is
        // missing counts as 0.
        if (old?.qty == next?.qty) null else {
            // This cannot fail, because each key comes from at least one of the two maps; the name
            // is taken from the revised line when it exists.
            val source = requireNotNull(next ?: old)
            // For example, site 2 holding qty 3 before and absent after gives before 3, after 0.
            RequestedChange(
                site = key.first,
                name = source.item.name,
                before = old?.qty ?: 0,
                after = next?.qty ?: 0,
            )
        }
    }.sortedBy { it.site }
}

val Stop.editLabel: String
    get() = when {
        // Order matters: pending is checked before correcting, so a pending stop never shows the
        // correcting label.
        editStatus == "pending" -> "사무실 검토 중"
        correcting -> "정정 대기"
        editStatus == "rejected" -> "수정 반려"
        editStatus == "approved" -> "수정 완료"
        else -> ""
    }

val Stop.editColor: Color
    get() = when {
        // Here correcting wins over rejected, the reverse of the label order for those two states.
        correcting -> Color(0xFF864506)
        editStatus == "rejected" -> Color(0xFFA32632)
        else -> teal
    }

val Stop.editSummary: String
    get() = when {
        // Built on editLabel, so this branch follows the same precedence.
        correcting -> "$editLabel · 현재 ${units}대"
        editStatus == "rejected" -> "수정 반려 · ${units}대 유지"
        else -> "$editLabel · ${units}대"
    }

@Composable
fun ChangePreview(s: Stop, changes: List<RequestedChange>, note: String, submitted: Boolean = false) {
    // Adds each change's delta to the current total; units 10 with changes 3→5 and 2→0 gives
    // 10+2-2=10, so the unchanged-total text is shown.
    val requestedUnits = s.units + changes.sumOf { it.after - it.before }
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Drops everything up to the first "] "; a name without that marker is shown whole.
        Text(s.name.substringAfter("] "), color = dark, fontWeight = FontWeight.SemiBold)
        Text(
            when {
                // For submitted requests, current and requested totals are shown side by side even
                // when they are equal.
                submitted -> "현재 ${s.units}대 · 요청 ${requestedUnits}대"
                s.units == requestedUnits -> "단지 합계 ${s.units}대 유지"
                else -> "단지 합계 ${s.units}대 → ${requestedUnits}대"
            },
            color = teal,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(note, color = slate, fontSize = 14.sp, lineHeight = 20.sp)
        changes.forEach { change ->
            HorizontalDivider(color = border)
            Column {
                Text("${change.site}번 수거함", color = slate, fontSize = 13.sp)
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(change.name, Modifier.weight(1f), color = dark)
                    Text(
                        "${change.before}대 → ${change.after}대",
                        color = dark,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

@Composable
fun RequestStatus(s: Stop) {
    val pending = s.editStatus == "pending"
    // Keyed on s.id, so an open dialog resets when the row is reused for another stop.
    val shown = remember(s.id) { mutableStateOf(false) }
    Row(
        Modifier
            .fillMaxWidth()
            .background(Color(if (pending) 0xFFFFF6E5 else 0xFFFFF1F1))
            .padding(horizontal = 12.dp)
            .heightIn(min = 44.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            s.editSummary,
            Modifier.weight(1f),
            color = s.editColor,
            fontWeight = FontWeight.Bold,
            fontSize = 14.sp,
            lineHeight = 18.sp,
        )
        // The button appears only when there are requested changes to list.
        if (s.requested.isNotEmpty()) TextButton({ shown.value = true }, contentPadding = PaddingValues(horizontal = 6.dp)) {
            Text("요청 내역  ›", color = s.editColor, fontWeight = FontWeight.Bold)
        }
    }
    if (shown.value) {
        // The title and note pick pending first, and for other statuses the wording depends on
        // readOnly.
        AlertDialog(
            onDismissRequest = { shown.value = false },
            confirmButton = { TextButton({ shown.value = false }) { Text("확인") } },
            title = { Text(if (pending) "사무실 검토 중" else "수정 반려") },
            text = {
                ChangePreview(
                    s,
                    s.requested,
                    submitted = true,
                    note = if (pending) "사무실 승인 후 반영됩니다."
                    else if (s.readOnly) "요청한 수량은 반영되지 않았습니다." else "기존 수량이 유지됐습니다. 수량을 고쳐 다시 요청할 수 있습니다.",
                )
            },
        )
    }
}
