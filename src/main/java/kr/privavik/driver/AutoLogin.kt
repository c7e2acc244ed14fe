package kr.privavik.driver

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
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

/*
 * Supplies a device-bound AES key from Android Keystore by alias, creating it on first use so
 * repeated calls return the same key.
 */
// AndroidKeyStore에서 alias의 AES 키를 꺼내고, 없으면 AES-256/GCM 키를 새로 만듭니다.
fun deviceKey(alias: String): SecretKey {
    // The keystore must be loaded before it can be queried, and the Android provider takes no
    // input stream.
    val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    (ks.getKey(alias, null) as? SecretKey)?.let { return it }
    val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
    gen.init(
        KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
    )
    // Generating the key also stores it under alias, so later calls find it at the getKey step.
    return gen.generateKey()
}
