/*
 * Supplies a device-bound AES key from Android Keystore by alias, creating it on first use so
 * repeated calls return the same key.
 */
package kr.privavik.driver

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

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
