package kr.privavik.driver

import kotlinx.coroutines.CoroutineScope

/** Submits an edit of a stop's lines for review. */
internal class SaveEditPendingReview(
    private val model: FieldModel,
    private val stop: Stop,
) {
    /** Sends the edited lines with the current edit id and returns the server's answer. */
    suspend operator fun invoke(scope: CoroutineScope): String =
        model.api.revise(stop, model.lines, model.editId)
}
