/*
 * Keeps receipts waiting for confirmation in a SQLite table in the no-backup files directory, with
 * each row tagged by a scope string. add parses a receipt JSON body, builds a compact item array
 * with display names taken from the product list, inserts a row and returns the decoded
 * QueuedVisit. list, body, remove and hasUnconfirmed read and delete those rows. migrate moves a
 * single receipt stored under the scope key in SharedPreferences into the table, skipping it when
 * the board or the table already has it, and then clears the preference keys.
 */
package kr.privavik.driver

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** 운전자 기기에 내구 저장하는 영수증 대기열이다. */
class ReceiptQueue(context: Context) :
    SQLiteOpenHelper(
        context.applicationContext,
        File(context.noBackupFilesDir, "receipts.sqlite").absolutePath,
        null,
        1,
    ) {

    /**
     * The two UNIQUE constraints allow one row per uuid and one row per stop within each scope, so
     * a second receipt for the same stop is rejected; seq records insertion order for list.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE outbox(
            seq INTEGER PRIMARY KEY AUTOINCREMENT, scope TEXT NOT NULL, uuid TEXT NOT NULL,
            stop INTEGER NOT NULL, round_id INTEGER NOT NULL, name TEXT NOT NULL,
            identity TEXT NOT NULL, plan_size INTEGER NOT NULL, items TEXT NOT NULL,
            body TEXT NOT NULL, UNIQUE(scope,uuid), UNIQUE(scope,stop))"""
        )
    }

    /**
     * Only schema version 1 exists, so any version change throws instead of migrating data.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) =
        error("지원되지 않는 대기 목록 버전")

    /**
     * The body must be JSON with "id", "stopId" and a "lines" array whose entries have "site",
     * "product" and "qty"; a missing key throws JSONException before anything is written.
     */
    fun add(
        scope: String,
        visit: Stop?,
        identity: String,
        body: String,
        products: List<Product>,
    ): QueuedVisit {
        val receipt = JSONObject(body)
        val lines = receipt.getJSONArray("lines")
        val items = JSONArray()
        // If two products share an id, the later one wins.
        val names = products.associateBy { it.id }

        for (i in 0 until lines.length()) {
            val line = lines.getJSONObject(i)
            val productId = line.getString("product")
            // Each item is stored as the positional array [site, productId, name, qty]; for
            // example, line {site:3, product:"p1", qty:2} with no matching product becomes
            // [3,"p1","p1",2].
            items.put(
                JSONArray()
                    .put(line.getInt("site"))
                    .put(productId)
                    .put(names[productId]?.name ?: productId)
                    .put(line.getInt("qty"))
            )
        }

        // A null visit gives round 0 and an empty name, and planSize falls back to 100 when the
        // body lacks it.
        val row =
            QueuedVisit(
                receipt.getString("id"),
                receipt.getLong("stopId"),
                visit?.round ?: 0L,
                visit?.name ?: "",
                identity,
                receipt.optInt("planSize", 100),
                decode(items),
            )
        val values =
            ContentValues().apply {
                put("scope", scope)
                put("uuid", row.id)
                put("stop", row.stop)
                put("round_id", row.round)
                put("name", row.name)
                put("identity", identity)
                put("plan_size", row.planSize)
                put("items", items.toString())
                put("body", body)
            }
        // Throws on a duplicate (scope, uuid) or (scope, stop), so the returned row always matches
        // a stored one.
        writableDatabase.insertOrThrow("outbox", null, values)
        return row
    }

    /**
     * Reads the positional order written by add, so both must change together.
     */
    private fun decode(rows: JSONArray): List<Line> =
        (0 until rows.length()).map { i ->
            val row = rows.getJSONArray(i)
            Line(row.getInt(0), Product(row.getString(1), row.getString(2)), row.getInt(3))
        }

    /**
     * Checks every scope, not just one.
     */
    fun hasUnconfirmed(): Boolean =
        readableDatabase.rawQuery("SELECT 1 FROM outbox LIMIT 1", null).use { it.moveToFirst() }

    /**
     * Rows come back in insertion order because they are sorted by seq.
     */
    fun list(scope: String): List<QueuedVisit> =
        readableDatabase
            .rawQuery(
                "SELECT uuid,stop,round_id,name,identity,plan_size,items FROM outbox " +
                    "WHERE scope=? ORDER BY seq",
                arrayOf(scope),
            )
            .use { cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        add(
                            QueuedVisit(
                                cursor.getString(0),
                                cursor.getLong(1),
                                cursor.getLong(2),
                                cursor.getString(3),
                                cursor.getString(4),
                                cursor.getInt(5),
                                decode(JSONArray(cursor.getString(6))),
                            )
                        )
                    }
                }
            }

    /**
     * Returns the raw JSON exactly as passed to add, or null when no row matches.
     */
    fun body(scope: String, id: String): String? =
        readableDatabase.rawQuery(
            "SELECT body FROM outbox WHERE scope=? AND uuid=?",
            arrayOf(scope, id),
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }

    fun remove(scope: String, id: String) {
        writableDatabase.delete("outbox", "scope=? AND uuid=?", arrayOf(scope, id))
    }

    fun migrate(scope: String, prefs: SharedPreferences, board: Board, drafts: VisitDrafts) {
        val legacy = prefs.getString(scope, null) ?: return
        val id = JSONObject(legacy).getString("id")
        val stop = board.stops.firstOrNull { it.id == JSONObject(legacy).getLong("stopId") }
        // Skips the insert when the board stop already carries this receipt id or when the row is
        // already queued.
        if (stop?.receipt != id && body(scope, id) == null) {
            val legacyIdentity = prefs.getString("$scope|draft", null)
            add(
                scope,
                stop?.takeIf { legacyIdentity == drafts.key(it) },
                legacyIdentity.orEmpty(),
                legacy,
                board.products,
            )
        }
        // The preference keys are cleared on every path that reaches here, and check throws if
        // commit reports failure.
        check(prefs.edit().remove(scope).remove("$scope|draft").commit())
    }
}
