/*
 * Decides whether a sign-in is persisted, returning true whenever nothing needs saving or the save
 * succeeds.
 */
package kr.privavik.driver

import kotlinx.coroutines.CoroutineScope

/** Stores the session for automatic login after a successful sign-in. */
internal class LoginStore(
    private val model: FieldModel,
    private val remember: Boolean,
) {
    /** Clears any previously stored login, then saves the session only when remembering outside practice mode. */
    suspend operator fun invoke(scope: CoroutineScope): Boolean {
        model.auto.clear()
        // In practice mode, or without remember, save never runs and the result is true.
        return model.practice || !remember || model.auto.save(model.api.session())
    }
}
