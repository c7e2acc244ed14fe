/*
 * Holds one stop as an immutable record of its identifiers, address, counts, flags and version
 * numbers, with most fields defaulted so only the core ones must be supplied. The derived
 * properties are recomputed from those fields on every access: tripTitle feeds dayTitle, readOnly
 * combines three flags, and included depends only on state.
 */
package kr.privavik.driver

/** 경유지 한 곳. */
data class Stop(
    val id: Long,
    val round: Long,
    val day: String,
    val name: String,
    val position: Int,
    val sites: Int,
    val address: String,
    val entry: String,
    val receipt: String,
    val units: Int,
    val hold: String,
    val seq: Long,
    val detail: String,
    val added: Boolean = false,
    val unseen: Boolean = false,
    val closed: Boolean = false,
    val correcting: Boolean = false,
    val vehicle: String = "",
    val area: String = "",
    val binNumbers: String = "",
    val collected: List<Line> = emptyList(),
    val previousHandover: PreviousHandover? = null,
    val reusedFrom: String? = null,
    val state: String = "open",
    val stateVersion: Long = 0L,
    val editVersion: Long = 0L,
    val measured: Boolean = false,
    val editStatus: String = "",
    val filed: Boolean = false,
    val requested: List<RequestedChange> =
        emptyList(),
    val receivedAt: Long = 0L,
    val region: String = "",
    val dailyRound: Int =
        0,
    val visitContact: VisitContact? = null,
    val selfPickup: Boolean = false,
) {
    // 일감 이름: 자가회수면 '자가회수', 아니면 '소형가전'.
    val workName: String get() = if (selfPickup) "자가회수" else "소형가전"

    /**
     * Gives, for example, "3회차" when dailyRound is 3; zero or a negative value gives an empty
     * string, and dayTitle then shows the bare day.
     */
    val tripTitle: String get() = if (dailyRound > 0) "${dailyRound}회차" else ""

    // dailyRound가 양수면 날짜 뒤에 회차를 붙이고, 아니면 날짜만 쓴다.
    val dayTitle: String get() = if (dailyRound > 0) "$day · $tripTitle" else day

    /**
     * True only when state is exactly "open", the default; any other value excludes the stop.
     */
    val included: Boolean get() = state == "open"

    // 종결, 정정중, 신청완료 중 하나라도 해당하면 읽기 전용.
    val readOnly: Boolean get() = closed || correcting || filed
}
