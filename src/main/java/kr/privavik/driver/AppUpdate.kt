/*
 * Polls an update page at most once per five minutes and holds the result of newerApk on it as
 * Compose state, so readers of visible recompose. A user can hide a version for the rest of the
 * day in UTC+9; that choice is saved in shared preferences and ignored when profile is true.
 */
package kr.privavik.driver

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

class AppUpdate(context: Context) {
  private val prefs: SharedPreferences = context.getSharedPreferences("release_notice", Context.MODE_PRIVATE)
  private var available: String? by mutableStateOf(null)
  private var hidden: String? by mutableStateOf(prefs.getString("later", null))
  private var nextCheck = 0L

  /**
   * A hidden stamp matches only the same version on the same UTC+9 day, so a new day or a new
   * version shows the notice again.
   */
  private fun stamp(version: String): String = "$version@${LocalDate.now(ZoneOffset.ofHours(9))}"
  fun visible(profile: Boolean): String? = available?.takeUnless { !profile && hidden == stamp(it) }

  fun later(version: String) {
    hidden = stamp(version)
    prefs.edit().putString("later", hidden).apply()
  }

  internal fun accept(page: String) { available = newerApk(page, "0.1.53") }

  suspend fun check() {
    val now = SystemClock.elapsedRealtime()
    if (now < nextCheck) return
    // Set before the request, so failed attempts also wait five minutes.
    nextCheck = now + 5 * 60 * 1000
    try {
      accept(withContext(Dispatchers.IO) {
        client.newCall(Request.Builder().url("https://updates.example/manage/index.html")
          .header("Cache-Control", "no-cache").build()).execute().use {
          // A null result, like any swallowed exception, leaves the previous available value
          // unchanged.
          if (it.code != 200) return@withContext null
          // Pages larger than 256 KiB are ignored.
          it.body?.let { b -> if (!b.source().request(256 * 1024L + 1)) b.string() else null }
        }
      } ?: return)
    } catch (e: CancellationException) { throw e } catch (_: Exception) {}
  }

  companion object {
    /**
     * Redirects are off, so a 3xx reply fails the 200 check.
     */
    private val client by lazy { OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
      .callTimeout(6, TimeUnit.SECONDS).build() }
  }
}
