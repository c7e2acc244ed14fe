/*
 * Holds a stop, a state string and the model, and on invoke hands the stop and state to the API's
 * state call.
 */
package kr.privavik.driver

import kotlinx.coroutines.CoroutineScope

/** Sends a stop's new visit state to the server. */
internal class ChangeVisitStateUpdate(
    private val model: FieldModel,
    private val stop: Stop,
    private val state: String,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        model.api.state(stop, state)
    }
}
