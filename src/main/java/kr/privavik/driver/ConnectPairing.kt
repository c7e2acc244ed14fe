/*
 * Passes the model's server and the given setup code to the API's pair call and returns nothing.
 */
package kr.privavik.driver

import kotlinx.coroutines.CoroutineScope

/** Pairs this device with the configured server using a setup code. */
internal class ConnectPairing(
    private val model: FieldModel,
    private val code: String,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        model.api.pair(model.server, code)
    }
}
