/*
 * Checks a phone number and optional name from a JSON object and turns them into a dial intent.
 * parse builds every instance and returns null for any value it rejects, and intent() uses the
 * normalised number parse stored.
 */
package kr.privavik.driver

import android.content.Intent
import android.net.Uri

import java.io.IOException

import org.json.JSONObject

/**
 * The contact number a call-only job may offer. Strict on purpose: only a leading `+`, digits
 * and the common number separators are accepted, so a crafted or mangled value can never
 * smuggle anything through the booking data into the dial intent.
 */
@ConsistentCopyVisibility
data class VisitContact private constructor(val name: String, val phone: String, val dial: String) {

    /** The DIAL intent — nothing is initiated, the call runs only after the driver's own tap. */
    fun intent(): Intent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", dial, null))

    // The number is never exposed through toString.
    override fun toString() = "VisitContact(…)"

    companion object {
        @Throws(IOException::class)
        fun parse(value: JSONObject?): VisitContact? {
            val phone = (value?.opt("phone") as? String)?.trim() ?: return null
            if (phone.length > 60) return null
            // Only one leading + is removed, so a + anywhere else fails this character check.
            if (phone.removePrefix("+").any { it !in "0123456789 ()-." }) return null
            val digits = phone.filter { it in '0'..'9' }
            // For example, "+49 (30) 123-4567" keeps 11 digits and is accepted, while fewer than 7
            // digits, more than 15 digits or all zeros return null.
            if (digits.length !in 7..15 || digits.all { it == '0' }) return null
            // Separators are dropped, and a leading + is kept so the number stays international.
            val dial = if (phone.startsWith("+")) "+$digits" else digits
            // A missing name is allowed — the number alone is actionable.
            val name = (value?.opt("name") as? String)?.trim().orEmpty()
            return VisitContact(name, phone, dial)
        }
    }
}
