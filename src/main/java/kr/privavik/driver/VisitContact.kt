/*
 * Checks a phone number and optional name from a JSON object and turns them into a dial intent.
 * parse builds every instance and returns null for any value it rejects, and intent() uses the
 * normalised number parse stored.
 */
package kr.privavik.driver

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.IOException
import org.json.JSONObject

/**
 * The contact number a call-only job may offer. Strict on purpose: only a leading `+`, digits
 * and the common number separators are accepted, so a crafted or mangled value can never
 * smuggle anything through the booking data into the dial intent.
 */
@ConsistentCopyVisibility
data class VisitContact private constructor(val name: String, val phone: String, val dial: String) {

    /** The DIAL intent — nothing is initiated, the call runs only after the driver's own tap. */
    fun intent(): Intent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", dial, null))

    // The number is never exposed through toString.
    override fun toString() = "VisitContact(…)"

    companion object {
        @Throws(IOException::class)
        fun parse(value: JSONObject?): VisitContact? {
            val phone = (value?.opt("phone") as? String)?.trim() ?: return null
            if (phone.length > 60) return null
            // Only one leading + is removed, so a + anywhere else fails this character check.
            if (phone.removePrefix("+").any { it !in "0123456789 ()-." }) return null
            val digits = phone.filter { it in '0'..'9' }
            // For example, "+49 (30) 123-4567" keeps 11 digits and is accepted, while fewer than 7
            // digits, more than 15 digits or all zeros return null.
            if (digits.length !in 7..15 || digits.all { it == '0' }) return null
            // Separators are dropped, and a leading + is kept so the number stays international.
            val dial = if (phone.startsWith("+")) "+$digits" else digits
            // A missing name is allowed — the number alone is actionable.
            val name = (value?.opt("name") as? String)?.trim().orEmpty()
            return VisitContact(name, phone, dial)
        }
    }
}

/*
 * Shows a phone icon button that opens a dialog with a visit contact's name and number, and dials
 * through the contact's intent when the user confirms. Two remembered flags drive the UI: one
 * opens the dialog and one shows a launch-failure message inside it. A failed launch keeps the
 * dialog open so the number stays visible for manual dialing.
 */
/**
 * 수거처 담당자 연락처 버튼. 누르면 이름과 번호를 보여주고 전화 앱으로 넘긴다.
 *
 * 전화 앱이 없거나 권한이 막혀 있으면 startActivity 가 실패할 수 있어 try/catch 로 감싼다.
 */
@Composable
fun ContactButton(place: String, contact: VisitContact) {
    val context = LocalContext.current
    // Both flags are keyed on place and contact, so they reset to false when either changes, and a
    // dialog opened for one contact never stays open for another.
    var showDialog by remember(place, contact) { mutableStateOf(false) }
    var showNoApp by remember(place, contact) { mutableStateOf(false) }

    // Clearing showNoApp before opening means an earlier failure message does not reappear the
    // next time the dialog opens.
    IconButton(
        onClick = {
            showNoApp = false
            showDialog = true
        },
        modifier = Modifier
            .size(48.dp)
            .semantics {
                // The visible label is only a symbol, so this description gives screen readers the
                // place name.
                contentDescription = "$place 담당자 연락처"
            },
    ) {
        Text(
            "☎",
            color = lime,
            fontSize = 25.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                Button(
                    onClick = {
                        try {
                            // The dialog closes only after startActivity returns; either caught
                            // exception skips the close and shows the error line instead.
                            context.startActivity(contact.intent())
                            showDialog = false
                        } catch (_: ActivityNotFoundException) {
                            showNoApp = true
                        } catch (_: SecurityException) {
                            showNoApp = true
                        }
                    },
                ) {
                    Text("전화걸기")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDialog = false }) {
                    Text("닫기")
                }
            },
            title = { Text(place, color = dark, fontSize = 20.sp, fontWeight = FontWeight.Bold) },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // An empty or whitespace-only name falls back to a generic label rather than
                    // showing a bare prefix.
                    Text(
                        if (contact.name.isBlank()) "수거처 연락처" else "담당자  ${contact.name}",
                        color = slate,
                    )
                    Text(
                        contact.phone,
                        color = dark,
                        fontSize = 21.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // Only a dial string of exactly seven characters shows this hint; six or eight
                    // characters do not.
                    if (contact.dial.length == 7) {
                        Text(
                            "지역번호가 빠져 있어요. 전화 앱에서 확인해 주세요.",
                            color = slate,
                        )
                    }
                    // This stays false until a launch fails while the dialog is open.
                    if (showNoApp) {
                        Text(
                            "전화 앱을 열 수 없어요. 위 번호로 직접 연락해 주세요.",
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            },
        )
    }
}
