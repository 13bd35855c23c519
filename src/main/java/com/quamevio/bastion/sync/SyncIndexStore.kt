package com.quamevio.bastion.sync

import android.content.SharedPreferences
import java.io.File

/**
 * Persists last-synced index snapshots for each (serverId, scope, module) tuple locally in
 * SharedPreferences.
 *
 * Key format: `sync_idx::<serverId>::<scope>::<module>`
 *
 * The stored value is a JSON string produced by [SyncIndex.serialize].
 */
class SyncIndexStore(private val prefs: SharedPreferences) {

    /** Load the last-synced index snapshot for this (serverId, scope, module). Empty on first use. */
    fun load(serverId: String, scope: String, module: String): MutableMap<String, SyncIndex.Entry> =
        SyncIndex.parse(prefs.getString(key(serverId, scope, module), null).orEmpty())
            .toMutableMap()

    /** Persist [entries] as the new last-synced snapshot for this key. */
    fun save(serverId: String, scope: String, module: String, entries: Map<String, SyncIndex.Entry>) {
        // apply() updates the in-memory prefs at once and writes to disk in the background.
        prefs.edit().putString(key(serverId, scope, module), SyncIndex.serialize(module, entries)).apply()
    }

    /** Upsert one path into the last-synced snapshot. */
    fun put(serverId: String, scope: String, module: String, path: String, entry: SyncIndex.Entry) {
        // Each upsert re-parses and re-serializes the whole snapshot for this key.
        val current = load(serverId, scope, module)
        current[path] = entry
        save(serverId, scope, module, current)
    }

    /**
     * Forget every path named [name] across all recorded scopes for [module], i.e. every
     * `sync_idx::*::<module>` key.
     */
    fun forget(module: String, name: String) {
        val edit = prefs.edit()
        // Matches every server and scope for this module. The "::" before the module stops a bare
        // suffix of another module name from matching.
        for (k in prefs.all.keys.filter { it.startsWith(PREFIX) && it.endsWith("::$module") }) {
            val map = SyncIndex.parse(prefs.getString(k, null).orEmpty()).toMutableMap()
            // Only snapshots that actually held the path are rewritten; all changes go out in one
            // apply.
            if (map.remove(name) != null) edit.putString(k, SyncIndex.serialize(module, map))
        }
        edit.apply()
    }

    /**
     * One-time cleanup of recorded snapshots for [module]: drop only paths whose local item under
     * [dir] is gone; items still present keep their recorded snapshot.
     */
    fun forgetMissingOnce(module: String, dir: File) {
        val flag = "sync_idx_forgot_missing_v1_$module"
        if (prefs.getBoolean(flag, false)) return
        val edit = prefs.edit()
        for (k in prefs.all.keys.filter { it.startsWith(PREFIX) && it.endsWith("::$module") }) {
            val map = SyncIndex.parse(prefs.getString(k, null).orEmpty()).toMutableMap()
            // Paths resolve relative to dir. An unparseable snapshot parses as empty, removes
            // nothing and is left as stored.
            if (map.keys.removeAll { !File(dir, it).exists() }) {
                edit.putString(k, SyncIndex.serialize(module, map))
            }
        }
        // The flag is set even when nothing was removed, in the same edit as the removals, so this
        // runs once per module.
        edit.putBoolean(flag, true).apply()
    }

    private fun key(serverId: String, scope: String, module: String) =
        "$PREFIX$serverId::$scope::$module"

    private companion object {
        const val PREFIX = "sync_idx::"
    }
}
