/*
 * Test helpers: the stand-in field server from stubs/ started fresh for each test on the port the
 * app allows for loopback, a wait that runs the main looper until the model is idle, and an
 * in-memory "AndroidKeyStore" provider standing in for the device keystore Robolectric lacks,
 * installed by the server rule from each test's own sandbox (one installed from another test
 * class's sandbox cannot read this one's KeyGenParameterSpec).
 */
package kr.privavik.driver

import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import java.io.File
import java.net.Socket
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.junit.rules.ExternalResource
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.robolectric.Shadows.shadowOf


class FieldServer : ExternalResource() {
    private var process: Process? = null

    override fun before() {
        TestKeyStore.install()
        start()
    }

    fun start() {
        process = ProcessBuilder("python3", "stubs/field_server.py", "41862").directory(File(".")).inheritIO().start()
        repeat(100) { if (runCatching { Socket("127.0.0.1", 41862).close() }.isSuccess) return; Thread.sleep(50) }
        error("stub server did not start")
    }

    override fun after() = stop()

    fun stop() {
        process?.destroy()
        process?.waitFor()
    }
}

/** Runs the main looper until the model's action has finished. */
fun FieldModel.settle(): FieldModel {
    val end = System.currentTimeMillis() + 10_000
    do {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    } while (busy && System.currentTimeMillis() < end)
    shadowOf(Looper.getMainLooper()).idle()
    return this
}

object TestKeyStore : Provider("AndroidKeyStore", 1.0, "in-memory keystore for tests") {
    private val stored = Collections.synchronizedMap(mutableMapOf<String, Key>())

    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    fun install() {
        Security.removeProvider(name)
        Security.addProvider(this)
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?) = stored[alias]
        override fun engineGetCertificateChain(alias: String) = null
        override fun engineGetCertificate(alias: String) = null
        override fun engineGetCreationDate(alias: String) = Date()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out java.security.cert.Certificate>?) { stored[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out java.security.cert.Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: java.security.cert.Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { stored.remove(alias) }
        override fun engineAliases() = Collections.enumeration(stored.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in stored
        override fun engineSize() = stored.size
        override fun engineIsKeyEntry(alias: String) = alias in stored
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: java.security.cert.Certificate) = null
        override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) = Unit
    }

    class Generator : KeyGeneratorSpi() {
        private var alias = ""
        private var size = 256
        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            val spec = params as KeyGenParameterSpec
            alias = spec.keystoreAlias
            size = spec.keySize
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) { size = keysize }
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(size / 8).also(SecureRandom()::nextBytes), "AES").also { stored[alias] = it }
    }
}

/** Lets the app's background work finish until a node with the tag shows. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.await(tag: String) {
    repeat(200) {
        if (onAllNodes(androidx.compose.ui.test.hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()) return
        Thread.sleep(50)
        waitForIdle()
    }
    error("no $tag on screen:\n" + onRoot().printToString(Int.MAX_VALUE))
}

fun model(): FieldModel = FieldModel(org.robolectric.RuntimeEnvironment.getApplication()).apply { server = LOCAL; visible(true); settle() }

/** A small PNG with a dark stroke, as the signature pad gives. */
fun ink(): ByteArray {
    val bitmap = android.graphics.Bitmap.createBitmap(120, 60, android.graphics.Bitmap.Config.ARGB_8888)
    android.graphics.Canvas(bitmap).apply {
        drawColor(android.graphics.Color.WHITE)
        drawLine(10f, 10f, 110f, 50f, android.graphics.Paint().apply { strokeWidth = 6f })
    }
    return java.io.ByteArrayOutputStream().also { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
}

/** Opens the stop and fills it: two of the first product at site 1, a handover name and ink. */
fun FieldModel.fill(id: Long) {
    open(board!!.stops.first { it.id == id })
    setQuantity(board!!.products.first(), 1, 2)
    handoverName = "관리인"
    sign(ink())
}

/** Driver 7 paired by code, with the driver signature registered so visits can be sent. */
fun driver(): FieldModel = model().apply {
    connect("123456"); settle()
    registerSignature(ink()) {}; settle()
}
