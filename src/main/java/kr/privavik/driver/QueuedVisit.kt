/*
 * Holds one queued visit's lines with a unit total and display label, and decides whether it
 * matches a given stop.
 */
package kr.privavik.driver

/**
 * 기기에 대기 중인 방문 기록.
 * - 방문 매칭은 영수 번호가 없는 같은 번호의 지점이면서 지점 식별 키가 같을 때만 성립한다.
 */
data class QueuedVisit(
    val id: String,
    val stop: Long,
    val round: Long,
    val name: String,
    val identity: String,
    val planSize: Int,
    val lines: List<Line>,
) {
    val units: Int get() = lines.sumOf { it.qty }
    val label: String
        get() = if (round > 0) "$name · ${units}대" else "이전 방문 · ${units}대"

    fun matches(visit: Stop?, drafts: VisitDrafts): Boolean {
        visit ?: return false
        if (visit.receipt.isNotEmpty() || visit.id != stop) return false
        return identity == drafts.key(visit)
    }
}
