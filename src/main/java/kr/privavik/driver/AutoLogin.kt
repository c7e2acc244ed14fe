package kr.privavik.driver

import android.content.Context
import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

// 세션 문자열을 기기 키(AES-GCM)로 암호화해 SharedPreferences 에 저장한다.
class AutoLogin(context: Context, private val key: () -> SecretKey = { deviceKey(KEY_ALIAS) }) {
    private val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    // 존재 여부만 — 복호화는 하지 않는다.
    fun hasSession(): Boolean = prefs.contains(KEY)

    fun clear() { prefs.edit().remove(KEY).commit() }

    // IV(12바이트) 뒤에 암호문+태그를 붙여 base64 로 저장한다. 실패하면 false.
    fun save(data: String): Boolean = runCatching {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key())
        check(cipher.iv.size == 12)  // 복호화 쪽의 고정 오프셋 전제
        val blob = cipher.iv + cipher.doFinal(data.toByteArray(Charsets.UTF_8))
        prefs.edit().putString(KEY, Base64.encodeToString(blob, Base64.NO_WRAP)).commit()
    }.getOrDefault(false)

    fun read(): String? {
        return runCatching {
            val b64 = prefs.getString(KEY, null) ?: return null
            val blob = Base64.decode(b64, Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, blob, 0, 12))
            String(cipher.doFinal(blob, 12, blob.size - 12), Charsets.UTF_8)
        }.getOrElse {
            // 읽거나 복호화할 수 없는 세션은 지운다.
            clear()
            null
        }
    }

    private companion object {
        const val FILE = ""
        const val KEY = "session"
        const val KEY_ALIAS = "lkrc.driver.session.v1"
    }
}
