package kr.privavik.driver

import kotlinx.coroutines.CoroutineScope

/** Signs in to the configured server. */
internal class LoginSignIn(
    private val model: FieldModel,
    private val name: String,
    private val password: String,
    private val next: String?,
) {
    /** Signs in with the trimmed login name, passing the model's practice flag. */
    suspend operator fun invoke(scope: CoroutineScope): Boolean =
        model.api.signIn(model.server, name.trim(), password, next, model.practice)
}
