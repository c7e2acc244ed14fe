/*
 * Uploads a signature PNG and returns its id. A 409 on the first attempt is recovered by reading
 * the id back from a freshly fetched board.
 */
package kr.privavik.driver

import kotlinx.coroutines.CoroutineScope

/** Registers the driver's signature image and returns its id. */
internal class RegisterSignatureId(
    private val model: FieldModel,
    private val png: ByteArray,
    private val current: Board,
    private val first: Boolean,
) {
    /** On a 409 for the first attempt, uses the signature id the server board already holds, if any. */
    suspend operator fun invoke(scope: CoroutineScope): String =
        try {
            // An existing blank id is sent as null.
            model.api.registerSignature(png, current.driverSignatureId?.takeIf { it.isNotBlank() })
        } catch (error: Invalid) {
            if (!first || error.status != 409) throw error
            // A missing or blank id rethrows the original error.
            model.api.board().driverSignatureId?.takeIf { it.isNotBlank() } ?: throw error
        }
}
