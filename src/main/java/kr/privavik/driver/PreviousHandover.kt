/*
 * Records a prior handover's day and token, with an optional name and reuse opt-in.
 */
package kr.privavik.driver

data class PreviousHandover(
    val day: String,
    val token: String,
    val name: String = "",
    val autoReuse: Boolean = false,
) {
    // Automatic reuse needs both a name and a token.
    val automatic: Boolean
        get() = autoReuse && name.isNotBlank() && token.isNotBlank()
}
