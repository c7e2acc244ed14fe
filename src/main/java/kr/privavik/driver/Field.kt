/*
 * Builds the JSON upload body for a stop and filters a Board's stops for the visit list. payload
 * checks line limits, uniqueness and the choice between a signature and a reuse with require, then
 * serializes either a base64 PNG data URL or a reuse token. storageOrigin remaps only the exact
 * TRIAL strings.
 */
package kr.privavik.driver

import android.util.Base64
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

const val TRIAL = "https://collect.example"
const val LOCAL = "http://127.0.0.1:41862"
private const val ORIGINAL_SERVICE = "https://service.example"

// TRIAL 주소(및 /practice)를 원래 서비스 오리진으로 바꾼다. 그 밖의 주소는 그대로 둔다.
fun storageOrigin(url: String): String = when (url) {
  // Only exact matches are remapped, so a trailing slash falls through to else unchanged.
  TRIAL -> ORIGINAL_SERVICE
  "$TRIAL/practice" -> "$ORIGINAL_SERVICE/practice"
  else -> url
}

/**
 * getJSONObject throws if any element is not an object.
 */
internal fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }

// Builds the upload body for a stop. Either a new signature [png] or a [reuse] of the previous
// handover is sent, never both.
fun payload(
  stop: Stop,
  lines: List<Line>,
  png: ByteArray?,
  planSize: Int,
  driverSignatureId: String? = null,
  reuse: PreviousHandover? = null,
  handoverName: String? = null,
): String {
  val body = JSONObject()
  // Position may equal planSize, and planSize above 100 fails with IllegalArgumentException.
  require(stop.position <= planSize && planSize < 101)
  body.put("planSize", planSize)
  require(lines.size <= 500 && lines.all { it.site in 1..stop.sites && it.qty in 1..9999 })
  // Each (site, product id) pair may appear once; two site-1 lines for the same item fail even if
  // their qty differs.
  require(lines.map { it.site to it.item.id }.let { it.toSet().size == it.size })
  // Without reuse, png must be 40 to 200000 bytes; with reuse, png must be null.
  require(reuse?.let { png == null } ?: (png != null && png.size in 40..200000))
  // A new random id on every call, so a rebuilt body never repeats an id.
  body.put("id", UUID.randomUUID().toString())
  body.put("stopId", stop.id)
  handoverName?.let { body.put("handoverName", it.trim()) }
  driverSignatureId?.let { body.put("driverSignatureId", it) }
  if (stop.hold.isNotBlank()) body.put("after", stop.hold)
  body.put("lines", JSONArray().also { array ->
    for (line in lines) array.put(JSONObject().put("site", line.site).put("product", line.item.id).put("qty", line.qty))
  })
  if (reuse != null) {
    // reuse must equal the stop's previousHandover and carry a non-blank token.
    require(png == null && reuse == stop.previousHandover && reuse.token.isNotBlank())
    // Automatic reuse only applies when the entered name matches the previous recipient.
    require(!reuse.automatic || handoverName?.trim() == reuse.name)
    // The flag key is "automatic" or "permissionConfirmed", and its value is always true.
    body.put("reuse", JSONObject().put("token", reuse.token).put(if (reuse.automatic) "automatic" else "permissionConfirmed", true))
  } else body.put("signature", "data:image/png;base64,${Base64.encodeToString(requireNotNull(png), Base64.NO_WRAP)}")
  return body.toString()
}

// 방문 목록에 남길 경유지만 거른다: 영수증이 없거나, 오늘 이후 날짜이거나, 오늘 0시(서울) 이후 접수됐거나,
// 대기 중이거나, 교정 중이거나, 수정 검토(pending/rejected) 상태인 경유지.
fun Board.forVisitList(today: LocalDate, waiting: Set<Long>): Board {
  // Start of today in Seoul as epoch seconds, compared with receivedAt.
  val midnight = today.atStartOfDay(ZoneId.of("Asia/Seoul")).toEpochSecond()
  // ISO yyyy-MM-dd text, so day >= todayText only orders dates correctly if day uses the same
  // format.
  val todayText = today.toString()
  // copy keeps every other Board field and replaces only stops.
  return copy(stops = stops.filter {
    it.receipt.isEmpty() || it.day >= todayText || it.receivedAt >= midnight || it.id in waiting ||
      it.correcting || it.editStatus == "pending" || it.editStatus == "rejected"
  })
}
