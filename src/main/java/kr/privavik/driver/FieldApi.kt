/*
 * Wraps a driver's HTTP session with a field server. It sets the server origin and driver id
 * through pair, signIn or restore, then sends JSON calls through one OkHttp client whose cookie
 * jar keeps the device cookie in memory. Pairing or signing in must come first, because every
 * field path embeds the driver id and every URL is built on the stored origin. board reads and
 * parses the driver's stops, products and round tallies; the other methods send visit actions
 * back.
 */
package kr.privavik.driver

import android.util.Base64
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The default port is parsed from the fixed loopback URL, and loginOrigin uses it to accept the
 * local server.
 */
class FieldApi(private val localPort: Int = LOCAL.toHttpUrl().port) {
    private var origin = ""
    private var driver = 0
    /**
     * Cookie jar storage: session() exports it and restore() rebuilds it, so it is the only place
     * the device credential lives.
     */
    private var device = listOf<Cookie>()
    private val client = OkHttpClient.Builder()
        .followRedirects(false).followSslRedirects(false)
        .callTimeout(12, TimeUnit.SECONDS)
        .cookieJar(object : CookieJar {
            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
                // Replaces the whole stored list rather than merging, so the latest response that
                // sets cookies decides what is sent next.
                device = cookies
            }
            override fun loadForRequest(url: HttpUrl) =
                device.filter { it.matches(url) && it.expiresAt > System.currentTimeMillis() }
        }).build()

    private fun loginOrigin(url: String) = url == "https://api.driver.example" || url == "http://127.0.0.1:$localPort"

    /**
     * Both keys read the current origin and driver, so their values change after pair, signIn or
     * restore.
     */
    val key get() = "pending|${storageOrigin(origin)}|$driver"
    val layoutOwner get() = "${storageOrigin(origin)}|$driver"

    /**
     * Sends a GET, or a POST with a JSON body when json is given, and adds the pending header only
     * for non-empty values.
     */
    private fun call(path: String, json: String? = null, pending: String = ""): JSONObject {
        val request = Request.Builder().url(origin + path).apply {
            if (pending.isNotEmpty()) header("X-LKRC-Pending", pending)
            json?.let { post(it.toRequestBody("application/json".toMediaType())) }
        }.build()
        client.newCall(request).execute().use {
            // Redirects are not followed, so a 3xx response also lands here and throws Invalid
            // with its status code.
            if (!it.isSuccessful) throw Invalid(it.code)
            // A blank body becomes an empty object, so callers that only need success, such as
            // logout or state, do not fail on parsing.
            return JSONObject(it.body!!.string().ifBlank { "{}" })
        }
    }

    fun pair(server: String, code: String) {
        val url = server.trim().toHttpUrlOrNull() ?: throw Invalid(0)
        if (url.host == "old-server.example" || !url.isHttps && url.host != "127.0.0.1" || url.encodedPath != "/"
            || url.query != null || url.fragment != null
            || url.username.isNotEmpty() || url.password.isNotEmpty()) throw Invalid(0)
        origin = url.toString().trimEnd('/')
        // Drops cookies from any earlier server before the pairing call can store new ones.
        device = emptyList()
        driver = call("/api/android/pair", JSONObject().put("code", code).toString())
            .getInt("driver")
    }

    fun signIn(server: String, name: String, password: String, next: String?, practice: Boolean = false): Boolean {
        if (!loginOrigin(server)) throw Invalid(0)
        origin = if (practice) "$server/practice" else server
        device = emptyList()
        val body = JSONObject().put("login", name).put("password", password)
        if (next != null) body.put("newPassword", next)
        val response = call("/api/android/login", body.toString())
        // When a password change is required, it returns false and leaves driver unchanged; the
        // caller retries with next set.
        if (response.optBoolean("mustChange")) return false
        driver = response.getInt("driver")
        return true
    }

    fun session(): String {
        // single throws unless exactly one device cookie is held, so this is only valid after a
        // successful login, pair or restore.
        val cookie = device.single { it.name == "lkrc-device" }
        return JSONObject().put("server", origin).put("driver", driver)
            .put("until", cookie.expiresAt).put("auth", cookie.value).toString()
    }

    fun restore(json: String): String {
        val item = JSONObject(json)
        origin = item.getString("server")
        driver = item.getInt("driver")
        val until = item.getLong("until")
        // Rejects expired sessions, non-positive driver ids and any origin that loginOrigin does
        // not accept.
        require(loginOrigin(origin) && until > System.currentTimeMillis() && driver > 0)
        val url = origin.toHttpUrl()
        // Rebuilds the cookie scoped to this host and the driver's field path, so it is sent only
        // to /api/field/{driver} calls.
        device = listOf(Cookie.Builder().name("lkrc-device").value(item.getString("auth"))
            .hostOnlyDomain(url.host).path("/api/field/$driver").httpOnly().expiresAt(until)
            .apply { if (url.isHttps) secure() }.build())
        return origin
    }

    fun logout() { call("/api/field/$driver/logout", "{}") }

    fun board(queued: List<QueuedVisit> = emptyList()): Board {
        // An empty list also takes this path, giving one call with no pending header.
        if (queued.size <= 150) return readBoard(queued)
        // Query in chunks of 150 queued visits and merge the purged stops of every chunk.
        val purged = LinkedHashSet<Long>()
        // For example, 320 queued visits make three calls (150, 150, 20). Stops and history come
        // from the last call only, while purged ids are gathered from every call.
        return queued.chunked(150).asSequence().map(::readBoard)
            .onEach { purged.addAll(it.purgedStops) }.last()
            .let { board ->
                purged.removeAll((board.stops + board.history).mapTo(HashSet()) { it.id })
                // Ids that the last board still lists are removed, so a stop shown on the board is
                // never also reported as purged.
                board.copy(purgedStops = purged)
            }
    }

    private fun readBoard(check: List<QueuedVisit>): Board {
        val response = call(
            "/api/field/$driver", pending = check.joinToString(",") { "${it.stop}:${it.round}" })
        val stops = response.getJSONArray("stops").objects().map { stop ->
            val hold = stop.optJSONObject("hold")
            // Treats JSON null as empty and trims, so region and district join without stray
            // spaces.
            fun text(name: String) = if (stop.isNull(name)) "" else stop.getString(name).trim()
            Stop(stop.getLong("id"), stop.getLong("round"), stop.getString("day"),
                stop.getString("name"), stop.getInt("position"), stop.getInt("sites"),
                stop.optString("address"), stop.optString("entry"),
                if (stop.isNull("receipt")) "" else stop.getString("receipt"),
                stop.getInt("units"), hold?.getString("id") ?: "", hold?.getLong("seq") ?: 0,
                stop.optString("detail").replace("수거장", "수거함"),
                !stop.isNull("addedAt"),
                !stop.isNull("addedAt") && stop.isNull("seenAt"),
                !stop.isNull("closedAt"),
                stop.optJSONObject("correction")?.optString("status") == "pending",
                stop.optString("vehicle"), (text("region") + " " + text("district")).trim(),
                stop.optString("binNumbers"),
                stop.optJSONArray("collected")?.objects().orEmpty().map {
                    Line(it.getInt("site"), Product(it.getString("id"), it.getString("name")), it.getInt("qty"))
                },
                stop.optJSONObject("previousHandover")?.let { PreviousHandover(it.getString("day"), it.getString("token"), if (it.isNull("name")) "" else it.getString("name"), it.optBoolean("autoReuse")) },
                if (stop.isNull("reusedFrom")) null else stop.getString("reusedFrom"),
                stop.optString("visitState", "open"), stop.optLong("visitVersion"),
                stop.optLong("editVersion"), !stop.isNull("measured"), stop.optString("editStatus", ""),
                stop.optBoolean("filed"), requestedChanges(stop.optJSONArray("requestedChanges")),
                stop.optLong("received"), text("region"), stop.optInt("dailyRound"),
                VisitContact.parse(stop.optJSONObject("visitContact")),
                stop.optString("kind") == "제조사")
        }.map { it.copy(correcting = it.correcting || it.editStatus == "pending") }
        val rounds = response.optJSONObject("roundItems")?.let { wire ->
            wire.keys().asSequence().associate { key ->
                key.toLong() to wire.getJSONArray(key).objects().map {
                    Tally(it.getString("id"), it.getString("name"), it.getInt("units"))
                }
            }
        }.orEmpty()
        val purgedStops = LinkedHashSet<Long>()
        response.optJSONArray("purgedStops")?.let { list ->
            for (index in 0 until list.length()) {
                val value = list.opt(index)
                // Skips non-integer entries, such as strings or doubles, instead of converting
                // them.
                if (value !is Int && value !is Long) continue
                val stop = (value as Number).toLong()
                // A stop counts as purged only if it is positive, was asked about in this call and
                // is absent from the returned stops.
                if (stop > 0 && check.any { it.stop == stop } && stops.none { it.id == stop }) {
                    purgedStops.add(stop)
                }
            }
        }
        // The driver's name is taken from the first entry of drivers. Stops are split on closed
        // into open stops and history.
        return Board(response.getJSONArray("drivers").getJSONObject(0).getString("name"),
            stops.filter { !it.closed },
            response.getJSONArray("products").objects().map { Product(it.getString("id"), it.getString("name")) },
            stops.filter { it.closed }, rounds,
            if (response.isNull("driverSignatureId")) null else response.getString("driverSignatureId"),
            purgedStops)
    }

    fun registerSignature(png: ByteArray, previous: String?): String {
        // Only PNG byte counts from 40 to 200,000 are accepted; the bytes are sent as an unwrapped
        // base64 data URL.
        require(png.size in 40..200_000)
        val body = JSONObject()
            .put("signature", "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP))
        if (previous != null) body.put("previous", previous)
        return call("/api/field/$driver/signature", body.toString()).getString("id")
    }

    fun receipt(stop: Stop) = VisitDetail.read(call("/api/field/$driver/receipts/${stop.id}"), stop)
    fun printCopy(stop: Stop) = call("/api/field/$driver/receipts/${stop.id}/print?includeSource=true")

    fun acknowledge(board: Board) {
        // Sends unseen stop ids in batches of 100, so 230 unseen stops make three posts (100, 100,
        // 30).
        board.stops.filter { it.unseen }.map(Stop::id).chunked(100).forEach { ids ->
            call("/api/field/$driver/seen", JSONArray(ids).toString())
        }
    }

    fun state(stop: Stop, value: String) {
        call("/api/field/$driver/visit-state", JSONObject()
            .put("stopId", stop.id).put("version", stop.stateVersion).put("state", value).toString())
    }

    fun revise(stop: Stop, items: List<Line>, id: String): String = call(
        "/api/field/$driver/edit", JSONObject().put("id", id).put("stopId", stop.id)
            .put("receipt", stop.receipt).put("version", stop.editVersion)
            .put("measured", stop.measured)
            .put("lines", JSONArray().apply {
                items.forEach { put(JSONObject().put("site", it.site).put("product", it.item.id).put("qty", it.qty)) }
            }).toString()
    ).getString("status")

    fun send(payload: String) {
        val sent = call("/api/field/$driver/receipts", payload)
        // Treats a reply whose id differs from the payload's id as a failed send.
        if (sent.getString("id") != JSONObject(payload).getString("id")) throw IOException()
    }
}
