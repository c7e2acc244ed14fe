/*
 * Jumps a ScrollState to offset zero without animation, suspending until done.
 */
package kr.privavik.driver

import androidx.compose.foundation.ScrollState

// Scrolls the visit screen back to the top.
internal suspend fun scrollToStart(visitScroll: ScrollState) {
    visitScroll.scrollTo(0)
}
