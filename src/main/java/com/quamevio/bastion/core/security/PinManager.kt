package com.quamevio.bastion.core.security

import android.content.SharedPreferences
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * The app-lock PIN. Only a salted PBKDF2 hash of it is stored, in `bastion_prefs`.
 */
class PinManager(private val prefs: SharedPreferences) {

    fun isPinSet(): Boolean = prefs.contains(KEY_HASH) && prefs.contains(KEY_SALT)

    fun verifyPin(pin: String): Boolean {
        val hash = prefs.getString(KEY_HASH, null) ?: return false
        val salt = prefs.getString(KEY_SALT, null) ?: return false
        val decoder = Base64.getDecoder()
        return MessageDigest.isEqual(derive(pin, decoder.decode(salt)), decoder.decode(hash))
    }

    fun setPin(pin: String) {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val encoder = Base64.getEncoder()
        prefs.edit()
            .putString(KEY_SALT, encoder.encodeToString(salt))
            .putString(KEY_HASH, encoder.encodeToString(derive(pin, salt)))
            .apply()
    }

    /** Replaces the PIN only when [old] is the current one. */
    fun changePin(old: String, new: String): Boolean {
        if (!verifyPin(old)) return false
        setPin(new)
        return true
    }

    fun clearPin() {
        prefs.edit().remove(KEY_HASH).remove(KEY_SALT).apply()
    }

    private fun derive(pin: String, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, 256)
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }

    companion object {
        private const val KEY_HASH = "security_pin_hash"
        private const val KEY_SALT = "security_pin_salt"
        private const val ITERATIONS = 100_000
    }
}
