/*
 * Applies a requested visit state to a stop in one of two ways: in demo mode it rewrites the
 * model's board in memory, and otherwise it calls the API on the IO dispatcher and then reloads.
 * Both ways end by setting the operator message, which is chosen from the state.
 */
package kr.privavik.driver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Changes the visit state of a stop and reports the result to the operator. */
internal class ChangeVisitBody(
    private val stop: Stop,
    private val model: FieldModel,
    private val state: String,
) {
    /** Skips stops that are receipted, measured, read-only or already queued; demo mode updates the board locally. */
    suspend operator fun invoke() {
        if (stop.receipt.isNotBlank() || stop.measured || stop.readOnly || model.entry(stop) != null) return
        if (model.demo) {
            val current = model.board ?: return
            // Only the row whose id matches changes, and its stateVersion becomes the stop's
            // version plus one, so 3 becomes 4; a null board ends the call early.
            model.board = current.copy(stops = current.stops.map { row ->
                if (row.id == stop.id) row.copy(
                    state = state,
                    stateVersion = stop.stateVersion + 1,
                ) else row
            })
            // Any state other than held or cancelled gets the re-included message.
            model.message = when (state) {
                "held" -> "수거 보류 · 이번 집계에서 제외"
                "cancelled" -> "수거 취소 · 이번 집계에서 제외"
                else -> "방문 목록에 다시 포함했습니다."
            }
            return
        }
        withContext(Dispatchers.IO) {
            model.api.state(stop, state)
        }
        // The message is set only after the reload has returned.
        model.load()
        model.message = when (state) {
            "held" -> "수거 보류 · 이번 집계에서 제외"
            "cancelled" -> "수거 취소 · 이번 집계에서 제외"
            else -> "방문 목록에 다시 포함했습니다."
        }
    }
}
