package com.quamevio.bastion.core.security

import android.content.SharedPreferences
import android.util.Base64
import java.security.SecureRandom

/**
 * This install's database passphrase: 32 random bytes made on first use and kept in [prefs], so
 * every later start opens the database with the same key.
 */
class DbKeyProvider(private val prefs: SharedPreferences) {

    /** A fresh copy on every call, so a caller may zero it after use. */
    fun getOrCreatePassphrase(): ByteArray = synchronized(DbKeyProvider::class.java) {
        prefs.getString(KEY, null)?.let { return Base64.decode(it, Base64.NO_WRAP) }
        val key = ByteArray(KEY_BYTES).also { SecureRandom().nextBytes(it) }
        // commit, not apply: the key must be on disk before a database is created with it.
        prefs.edit().putString(KEY, Base64.encodeToString(key, Base64.NO_WRAP)).commit()
        key
    }

    private companion object {
        const val KEY = "db_passphrase"
        const val KEY_BYTES = 32
    }
}
