/*
 * Keeps signature drafts in an observable in-memory map and also stores them AES-GCM encrypted in
 * private shared preferences, under keys built from a hash of the owner and a hash of the stop's
 * fields. id() picks the key for a visit. save() updates memory at once and writes the ciphertext
 * later, unless the draft changed meanwhile. load() decrypts into memory unless reset() or a newer
 * write came first. prune() drops drafts for stops that are no longer open, and demo saves stay in
 * memory only.
 */
package kr.privavik.driver

import android.content.Context
import android.util.Base64
import androidx.compose.runtime.mutableStateMapOf
import java.nio.ByteBuffer
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

class SignatureRecovery(
  context: Context,
  private val scope: CoroutineScope,
  private val key: () -> SecretKey = { deviceKey("lkrc.driver.visit-ink.v1") }
) {
  private val store = context.getSharedPreferences("lkrc-ink-v1", Context.MODE_PRIVATE)
  private val memory = mutableStateMapOf<String, SignedInk>()
  // Resolved on the first encrypt or decrypt, then reused for the life of this instance.
  private val secret by lazy { key() }
  // Bumped by reset() so that loads started earlier discard their results.
  private var session = 0

  private fun hash(value: String): String =
    Base64.encodeToString(
      MessageDigest.getInstance("SHA-256").digest(value.toByteArray()), Base64.NO_WRAP)

  // Key prefix for one visit: "<owner hash>|<stop hash>|".
  private fun visit(owner: String, stop: Stop): String {
    // Any change to these fields, stateVersion included, gives a new prefix, so earlier drafts
    // become unreachable until prune() removes them.
    val identity =
      JSONArray()
        .put(stop.id)
        .put(stop.round)
        .put(stop.day)
        .put(stop.name)
        .put(stop.address)
        .put(stop.vehicle)
        .put(stop.position)
        .put(stop.sites)
        .put(stop.binNumbers)
        .put(stop.hold)
        .put(stop.stateVersion)
        .toString()
    return "${hash(owner)}|${hash(identity)}|"
  }

  // Prefers the exact key; otherwise reuses the only existing key for this visit, if exactly one.
  fun id(owner: String, stop: Stop): String {
    val prefix = visit(owner, stop)
    val exact = prefix + "signed"
    if (exact in store || exact in memory) return exact
    // With no match, null becomes "" and then the exact key; with two or more matches it also
    // falls back to exact.
    return (store.all.keys + memory.keys)
      .singleOrNull { it.startsWith(prefix) }
      .orEmpty()
      .ifBlank { exact }
  }

  operator fun get(id: String): SignedInk? = memory[id]

  fun forget(id: String) {
    memory.remove(id)
    if (id in store) store.edit().remove(id).apply()
  }

  fun reset() {
    memory.clear()
    session++
  }

  // Drops this owner's drafts whose visit is no longer among the open stops.
  fun prune(owner: String, open: List<Stop>) {
    // The trailing bar keeps an owner hash from matching as a prefix of a longer hash.
    val scope = hash(owner) + "|"
    val live = open.map { visit(owner, it) }.toHashSet()
    (store.all.keys + memory.keys)
      .filter { it.startsWith(scope) && it.substringBeforeLast('|') + "|" !in live }
      .forEach(::forget)
  }

  fun save(id: String, ink: SignedInk, demo: Boolean, failed: () -> Unit) {
    memory[id] = ink
    if (demo) return
    // The older ciphertext goes at once, so nothing stale is left stored if encryption then fails.
    if (id in store) store.edit().remove(id).apply()
    scope.launch {
      val encrypted = withContext(Dispatchers.IO) { encrypt(ink, id) }
      // Skip if the draft was replaced or removed while encrypting.
      if (memory[id] !== ink) return@launch
      // On failure the draft stays in memory only.
      if (encrypted != null) store.edit().putString(id, encrypted).apply() else failed()
    }
  }

  // Payload: name length (Int), name bytes, png bytes; stored as Base64(iv + ciphertext), id as AAD.
  private fun encrypt(ink: SignedInk, id: String): String? = runCatching {
    val name = ink.name.toByteArray()
    val payload =
      ByteBuffer.allocate(Int.SIZE_BYTES + name.size + ink.png.size)
        .putInt(name.size)
        .put(name)
        .put(ink.png)
        .array()
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    // No IV is passed, so the cipher makes one; the 12-byte check matches the fixed offset used by
    // decrypt.
    cipher.init(Cipher.ENCRYPT_MODE, secret)
    check(cipher.iv.size == 12)
    // Binds the ciphertext to its key, so a value stored under another id fails authentication.
    cipher.updateAAD(id.toByteArray())
    Base64.encodeToString(cipher.iv + cipher.doFinal(payload), Base64.NO_WRAP)
  }.getOrNull()

  fun hasDraft(id: String): Boolean = id in memory || id in store

  fun load(id: String, failed: () -> Unit) {
    if (id in memory) return
    val stored = store.getString(id, null) ?: return
    // Snapshot compared after decryption to detect an intervening reset().
    val requestSession = session
    scope.launch {
      val ink = withContext(Dispatchers.IO) { decrypt(stored, id) }
      // Apply only if nothing changed since the load started.
      if (session == requestSession && id !in memory && store.getString(id, null) == stored) {
        if (ink != null) memory[id] = ink
        else {
          // An unreadable entry is removed from memory and prefs before the caller is told.
          forget(id)
          failed()
        }
      }
    }
  }

  private fun decrypt(stored: String, id: String): SignedInk? = runCatching {
    val bytes = Base64.decode(stored, Base64.NO_WRAP)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    // The first 12 bytes are the IV, with a 128-bit authentication tag.
    cipher.init(Cipher.DECRYPT_MODE, secret, GCMParameterSpec(128, bytes, 0, 12))
    cipher.updateAAD(id.toByteArray())
    // doFinal throws on tag mismatch, which runCatching turns into null.
    val payload = ByteBuffer.wrap(cipher.doFinal(bytes, 12, bytes.size - 12))
    val nameLength = payload.int
    // Bounds the length by the bytes left before allocation, so corrupt input fails instead of
    // allocating huge arrays.
    require(nameLength in 0..payload.remaining())
    val name = ByteArray(nameLength).also(payload::get).toString(Charsets.UTF_8)
    // Whatever follows the name is the PNG image.
    val png = ByteArray(payload.remaining()).also(payload::get)
    SignedInk(name, png)
  }.getOrNull()
}
