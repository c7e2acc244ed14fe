/*
 * Holds an earlier FieldApi instance and on invoke calls its logout, discarding the result that
 * runCatching wraps.
 */
package kr.privavik.driver

import kotlinx.coroutines.CoroutineScope

/** Logs out the previous API session. */
internal class DisconnectLogout(
    private val previous: FieldApi,
) {
    /** Any logout failure is ignored so the disconnect still completes. */
    suspend operator fun invoke(scope: CoroutineScope) {
        runCatching { previous.logout() }
    }
}
