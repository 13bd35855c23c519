package com.quamevio.bastion.sync

import android.content.SharedPreferences
import org.json.JSONArray

/**
 * The installers the server's `apps` folders held at the last sync, as `<fileName>|<size>`;
 * null while no sync has listed them.
 */
class ServerInstallers(private val prefs: SharedPreferences) {
    fun get(): Set<String>? {
        val raw = prefs.getString(KEY, null) ?: return null
        return runCatching { JSONArray(raw).let { a -> (0 until a.length()).map { a.getString(it) }.toSet() } }.getOrNull()
    }

    fun set(installers: Set<String>) {
        prefs.edit().putString(KEY, JSONArray(installers.sorted()).toString()).apply()
    }

    private companion object {
        const val KEY = "sync_server_installers"
    }
}
