/*
 * Stores a 4–8 digit PIN as a salted PBKDF2-HMAC-SHA256 hash in private shared preferences and
 * checks candidate PINs against it. setPin draws a fresh random salt, derives the hash and writes
 * both Base64-encoded. verify reads both back and derives again with the stored salt. Both paths
 * go through derive, so the iteration count and key length must stay the same between setting and
 * checking.
 */
package com.branera.budget.security

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class PinStore(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("budget_lock", Context.MODE_PRIVATE)

    /**
     * Both entries are needed; if only one is present, this reports no PIN and verify returns
     * false.
     */
    fun hasPin(): Boolean = prefs.contains(KEY_PIN_HASH) && prefs.contains(KEY_PIN_SALT)

    fun setPin(pin: String) {
        // For example, "0123" passes, while "12a4" or "123" throws IllegalArgumentException before
        // anything is written.
        require(pin.length in 4..8 && pin.all(Char::isDigit)) { "PIN must be 4–8 digits" }
        val salt = ByteArray(16).also(SecureRandom()::nextBytes)
        val hash = derive(pin, salt)
        // Salt and hash go into one edit, so they are written together; apply writes to disk in
        // the background.
        prefs.edit()
            .putString(KEY_PIN_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString(KEY_PIN_HASH, Base64.encodeToString(hash, Base64.NO_WRAP))
            .apply()
    }

    fun verify(pin: String): Boolean {
        val saltB64 = prefs.getString(KEY_PIN_SALT, null) ?: return false
        val salt = Base64.decode(saltB64, Base64.NO_WRAP)
        val expectedB64 = prefs.getString(KEY_PIN_HASH, null) ?: return false
        val expected = Base64.decode(expectedB64, Base64.NO_WRAP)
        val actual = derive(pin, salt)
        // Constant-time comparison of the stored and freshly derived hashes
        return MessageDigest.isEqual(expected, actual)
    }

    /**
     * Returns 32 bytes, because KEY_LENGTH is given in bits (256 / 8).
     */
    private fun derive(pin: String, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, KEY_LENGTH)
        return SecretKeyFactory.getInstance(PBKDF2).generateSecret(spec).encoded
    }

    private companion object {
        private const val PBKDF2 = "PBKDF2WithHmacSHA256"
        /**
         * Changing this makes every stored hash fail to verify, since verify derives again with
         * the current value.
         */
        private const val ITERATIONS = 120_000
        private const val KEY_LENGTH = 256
        private const val KEY_PIN_HASH = "pin_hash"
        private const val KEY_PIN_SALT = "pin_salt"
    }
}
