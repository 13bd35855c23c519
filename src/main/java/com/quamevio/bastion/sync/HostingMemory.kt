/*
 * Keeps one JSON string per profile under a prefixed key and signals changes through a counter
 * flow; load wraps the stored object under a hosting key so HostingNotice.parse can read it.
 */
package com.quamevio.bastion.sync

import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * The last hosting notice heard for each server profile, kept in prefs.
 */
object HostingMemory {
  private const val PREFIX = "server_hosting_"

  /** Bumped on every change, so readers know to load again. */
  private val _changed = MutableStateFlow(0)
  val changed: StateFlow<Int> = _changed.asStateFlow()

  fun save(prefs: SharedPreferences, profileId: String, notice: HostingNotice?) {
    val key = PREFIX + profileId
    if (notice == null) {
      // Clearing an absent entry returns early, so the counter isn't bumped and readers don't
      // reload for nothing.
      if (!prefs.contains(key)) return
      prefs.edit().remove(key).apply()
    } else prefs.edit().putString(key, JSONObject().put("state", notice.state).apply {
      notice.endsAt?.let { put("endsAt", it) }
      notice.graceUntil?.let { put("graceUntil", it) }
      notice.readOnlyUntil?.let { put("readOnlyUntil", it) }
      notice.notice?.let { put("notice", it) }
    }.toString()).apply()
    // SharedPreferences.apply updates memory at once, so a reader reacting to this bump already
    // sees the new value.
    _changed.value++
  }

  fun load(prefs: SharedPreferences, profileId: String): HostingNotice? {
    val raw = prefs.getString(PREFIX + profileId, null) ?: return null
    // A corrupt stored string or a failed parse yields null instead of throwing.
    return runCatching { HostingNotice.parse(JSONObject().put("hosting", JSONObject(raw))) }.getOrNull()
  }
}
