/*
 * Holds a route's current and past stops for each round and chooses the next stop to visit,
 * putting held stops last and skipping added stops positioned beyond planSize.
 */
package kr.privavik.driver

data class Board(
    val name: String,
    val stops: List<Stop>,
    val products: List<Product>,
    val history: List<Stop> = emptyList(),
    val roundItems: Map<Long, List<Tally>> = emptyMap(),
    val driverSignatureId: String? = null,
    val purgedStops: Set<Long> = emptySet(),
) {
    /**
     * History is appended after current stops, then the stops of one round are sorted by position,
     * so a stop present in both lists appears twice.
     */
    fun visits(round: Long): List<Stop> =
        (stops + history).filter { it.round == round }.sortedBy { it.position }

    // 보류가 없는 것, seq, position 순으로 다음 방문할 정류장을 고릅니다.
    fun next(round: Long, queued: Set<Long> = emptySet(), planSize: Int = 100): Stop? =
        stops
            .filter { it.round == round && it.included && it.receipt.isEmpty() && it.id !in queued }
            .filter { !it.added || it.position <= planSize }
            .minWithOrNull(compareBy({ it.hold.isNotEmpty() }, { it.seq }, { it.position }))
}
