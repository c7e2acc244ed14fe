/*
 * Polls an update page at most once per five minutes and holds the result of newerApk on it as
 * Compose state, so readers of visible recompose. A user can hide a version for the rest of the
 * day in UTC+9; that choice is saved in shared preferences and ignored when profile is true.
 */
package kr.privavik.driver

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.SystemClock
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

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

// 관리 화면 링크(href="/manage/download/LKRC-Driver-N.N.N.apk")에서 버전을 읽는다.
private val apkLink = Regex("""href="/manage/download/LKRC-Driver-([0-9]{1,5}\.[0-9]{1,5}\.[0-9]{1,5})\.apk"""")

// 관리 화면 HTML 에서 APK 버전을 뽑아, 설치된 버전보다 높으면 그 버전을 돌려준다.
// 링크가 정확히 하나가 아니거나 설치된 버전을 읽을 수 없으면 null.
internal fun newerApk(page: String, installed: String): String? {
    val link = apkLink.findAll(page).singleOrNull() ?: return null
    val found = link.groupValues[1]
    val mine = installed.split('.', '+').map { it.toIntOrNull() ?: return null }
    if (mine.size != 3) return null
    // 앞자리부터 비교해 처음 다른 자리가 결정한다.
    for ((a, b) in found.split('.').map { it.toInt() }.zip(mine)) {
        if (a != b) return if (a > b) found else null
    }
    return null
}

// 상단 안내 띠. profile 이 아니면 [미루기] 버튼도 보인다.
@Composable
fun UpdateNotice(updates: AppUpdate, profile: Boolean) {
    val found = updates.visible(profile) ?: return
    val context = LocalContext.current
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color(0xFFDEF4ED))
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        Text("새 버전이 있어요  ·  $found", color = dark, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            if (!profile) TextButton(onClick = { updates.later(found) }) { Text("미루기") }
            Button(onClick = {
                try {
                    // 설치 안내 페이지를 브라우저로 연다.
                    context.startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://portal.example/manage/install.html")))
                } catch (_: Exception) {
                    // 열 수 있는 앱이 없는 기기
                    Toast.makeText(context, "", Toast.LENGTH_LONG).show()
                }
            }) { Text("열기") }
        }
    }
}
