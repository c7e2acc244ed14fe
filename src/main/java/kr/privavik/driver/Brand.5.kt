/*
 * Provides shared UI pieces for stop cards and a place search field, plus the text filter that a
 * search query can drive. PlaceSearch does not hold the query itself: the caller owns it and
 * receives every edit through update, and can pass it to matchesPlace to filter stops.
 * StopCardClearButton instead writes directly to a MutableState it is given.
 */
package kr.privavik.driver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.StopCardButtonLabel(s: String) {
    Text(s)
}

@Composable
fun StopCardClearButton(state: MutableState<String>) {
    // Setting the shared state to an empty string recomposes every composable that reads it.
    TextButton({ state.value = "" }) { Text("입력 지우기", fontWeight = FontWeight.Bold) }
}

// Whitespace-insensitive, case-insensitive match against the stop's name, area or address.
fun Stop.matchesPlace(query: String): Boolean {
    // Example: the query "Seoul St" becomes "SeoulSt" and matches an address "seoul st 5", because
    // each field is stripped the same way before a case-insensitive contains check.
    val normalized = query.filterNot { it.isWhitespace() }
    // A blank or all-whitespace query matches every stop, so an empty field leaves the list
    // unfiltered.
    if (normalized.isEmpty()) return true
    return listOf(name, area, address).any { it.filterNot { char -> char.isWhitespace() }.contains(normalized, true) }
}

@Composable
fun PlaceSearch(query: String, update: (String) -> Unit, modifier: Modifier, placeholder: String) {
    val focus = LocalFocusManager.current
    val compactLabel = largePhoneText()
    OutlinedTextField(
        query,
        { update(it.take(64)) },
        modifier.semantics { contentDescription = placeholder },
        singleLine = true,
        placeholder = { Text(if (compactLabel) "검색" else placeholder, fontSize = 14.sp, overflow = TextOverflow.Ellipsis, maxLines = 1) },
        leadingIcon = if (compactLabel) null else { { Icon(Icons.Default.Search, null, tint = Ink) } },
        trailingIcon = if (query.isEmpty()) null else {
            {
                IconButton(
                    onClick = { update("") },
                    modifier = Modifier.semantics { contentDescription = "검색어 지우기" }
                ) { Icon(Icons.Default.Clear, null, tint = Ink) }
            }
        },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { focus.clearFocus() }),
        shape = RoundedCornerShape(13.dp),
        colors = OutlinedTextFieldDefaults.colors(focusedContainerColor = Color.White, unfocusedContainerColor = Color.White)
    )
}

/**
 * An empty or whitespace-only region falls back to a fixed label.
 */
private val Stop.regionName: String get() = region.ifBlank { "미지정" }
