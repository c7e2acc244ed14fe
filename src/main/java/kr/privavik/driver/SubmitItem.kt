package kr.privavik.driver

import kotlinx.coroutines.CoroutineScope

/** Queues a visit submission in the outbox. */
internal class SubmitItem(
    private val model: FieldModel,
    private val visitScope: String,
    private val stop: Stop,
    private val identity: String,
    private val body: String,
    private val board: Board,
) {
    /** Adds the request together with the board's product list. */
    suspend operator fun invoke(scope: CoroutineScope): QueuedVisit =
        model.outbox.add(visitScope, stop, identity, body, board.products)
}
