package kr.privavik.driver

import android.content.Intent
import android.net.Uri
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
