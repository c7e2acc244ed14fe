/*
 * Builds a search intent for the Naver Map app from an address, launches it from Compose, and
 * shows a dialog when the launch fails. rememberVisitMap returns a click handler that wraps
 * startActivity with the naverSearch intent in tryVisitMap, and uses the result to set the warn
 * state that shows the dialog.
 */
package kr.privavik.driver

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight

// Accepts only plausible street addresses: must contain a digit, no control characters,
// and must not look like a URL or a phone number.
fun mapAddress(raw: String): String? {
    val address = raw.trim()
    // The trimmed length must lie in 3..180, so "12" is rejected for length and "Main St" for
    // having no digit.
    if (address.length !in 3..180 || address.none { it.isDigit() }) return null
    if (address.any { it.isISOControl() }) return null
    // The pattern is a 0, one or two digits, then three or four digits and four digits, with
    // optional dash, dot or space separators, as in 010-1234-5678.
    if ("://" in address || Regex("0\\d{1,2}[-. ]?\\d{3,4}[-. ]?\\d{4}").containsMatchIn(address)) return null
    return address
}

/**
 * setPackage limits the intent to that one app, so startActivity throws ActivityNotFoundException
 * when it is not installed.
 */
fun naverSearch(address: String, appId: String): Intent = Intent(
    Intent.ACTION_VIEW,
    Uri.Builder()
        .scheme("nmap")
        .authority("search")
        .appendQueryParameter("query", address)
        .appendQueryParameter("appname", appId)
        .build(),
).setPackage("com.nhn.android.nmap")

/**
 * Returns true only when open finishes without either of the two caught exceptions. Any other
 * exception propagates to the caller.
 */
fun tryVisitMap(open: () -> Unit): Boolean =
    try {
        open()
        true
    } catch (_: ActivityNotFoundException) {
        false
    } catch (_: SecurityException) {
        false
    }

@Composable
fun rememberVisitMap(address: String): () -> Unit {
    val context = LocalContext.current
    // Keyed on address, so a new address starts with the dialog hidden.
    val warn = remember(address) { mutableStateOf(false) }

    if (warn.value) {
        AlertDialog(
            onDismissRequest = { warn.value = false },
            confirmButton = {
                TextButton(onClick = { warn.value = false }) { Text("확인") }
            },
            title = { Text("네이버 지도가 없습니다") },
            text = {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text("주소를 길게 눌러 복사한 뒤 사용하시는 지도 앱에 붙여 넣으세요.", color = slate)
                    SelectionContainer { Text(address, color = dark, fontWeight = FontWeight.Bold) }
                }
            },
        )
    }

    // The same lambda is kept across recompositions until warn, context or address changes.
    return remember(warn, context, address) {
        {
            // A successful launch clears the flag. A failed one sets it, and the dialog appears on
            // the next composition.
            warn.value = !tryVisitMap {
                context.startActivity(naverSearch(address, context.packageName))
            }
        }
    }
}
