package com.quamevio.bastion.sync

import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Last-observed storage for each server profile, persisted in
 * SharedPreferences so it can be shown without a fresh ping.
 */
object ServerSpaceMemory {
    private const val PREFIX = "server_storage_"

    private val _changed = MutableStateFlow(0)

    /** Bumps on every save that writes or removes a reading, so hosting
     *  screens can recompose. */
    val changed: StateFlow<Int> = _changed.asStateFlow()

    /** Persist (or clear, for null) the reading. */
    fun save(
        prefs: SharedPreferences,
        profileId: String,
        storage: ServerStorage?,
    ) {
        val key = PREFIX + profileId
        if (storage == null) {
            // Clearing a reading that was never stored returns early, so no change is signalled.
            if (!prefs.contains(key)) return
            prefs.edit().remove(key).apply()
        } else {
            prefs.edit().putString(
                key,
                JSONObject()
                    .put("used", storage.used)
                    .put("at", System.currentTimeMillis())
                    .also { j ->
                        storage.quota?.let { j.put("quota", it) }
                        storage.free?.let { j.put("free", it) }
                    }
                    .toString(),
            ).apply()
        }
        // StateFlow drops equal values, so a counter is incremented to force an emission on every
        // write.
        _changed.value = _changed.value + 1
    }

    fun load(prefs: SharedPreferences, profileId: String): ServerStorage? {
        // An absent key, corrupt JSON or any other failure loads as null rather than throwing.
        return try {
            // The key is per profile, e.g. "server_storage_" followed by the profile id.
            val raw = prefs.getString(PREFIX + profileId, null) ?: return null
            val j = JSONObject(raw)
            ServerStorage(
                used = j.optLong("used"),
                quota = if (j.has("quota")) j.optLong("quota") else null,
                free = if (j.has("quota")) j.optLong("free") else null,
            )
        } catch (e: Throwable) { null }
    }
}
