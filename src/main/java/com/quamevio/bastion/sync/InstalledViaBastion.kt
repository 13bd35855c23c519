package com.quamevio.bastion.sync

import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Bastion's own record of what it installed: a small, durable
 * `packageName → versionCode (+label)` map stored as JSON in [SharedPreferences].
 *
 * Always read through [prefs] rather than caching a copy.
 */
class InstalledViaBastion(private val prefs: SharedPreferences) {

    /**
     * A record of what Bastion installed for one package.
     *
     * [versionName] and [hasLauncher] are optional so records written without them still decode.
     * [hasLauncher] is `null` when unknown; [resolve] treats anything other than an explicit `true`
     * as tracked.
     */
    data class Entry(
        val versionCode: Long,
        val label: String,
        val versionName: String? = null,
        val hasLauncher: Boolean? = null,
    )

    /** All recorded installs, keyed by package name. */
    fun all(): Map<String, Entry> = try {
        /**
         * A missing key parses as an empty object, so nothing stored yields an empty map.
         */
        val root = JSONObject(prefs.getString(KEY, null) ?: "{}")
        buildMap {
            for (packageName in root.keys()) {
                // A malformed entry throws here and is caught below, so the whole map reads as
                // empty.
                val entry = root.getJSONObject(packageName)
                put(packageName, Entry(
                    versionCode = entry.getLong("v"),
                    label = entry.optString("label").ifBlank { packageName },
                    versionName = entry.optString("vn").takeIf { it.isNotBlank() },
                    hasLauncher = if (entry.has("hl")) entry.getBoolean("hl") else null,
                ))
            }
        }
    } catch (t: Throwable) {
        emptyMap()   // A corrupt or unreadable map yields no records.
    }

    fun entry(packageName: String): Entry? = all()[packageName]

    /** Record a successful install/update, replacing any existing entry for the package. */
    fun record(
        packageName: String,
        versionCode: Long,
        label: String,
        versionName: String? = null,
        hasLauncher: Boolean? = null,
    ) {
        save(all() + (packageName to Entry(versionCode, label, versionName, hasLauncher)))
    }

    /** Forget a package; does nothing if it isn't recorded. */
    fun forget(packageName: String) {
        val map = all()
        // Skips the rewrite when there is nothing to remove.
        if (packageName !in map) return
        save(map - packageName)
    }

    private fun save(map: Map<String, Entry>) {
        val root = JSONObject().apply {
            for ((packageName, entry) in map) {
                put(packageName, JSONObject()
                    .put("v", entry.versionCode)
                    .put("label", entry.label)
                    .apply {
                        entry.versionName?.let { put("vn", it) }
                        // Null fields are left out entirely, so all() decodes them back as null.
                        entry.hasLauncher?.let { put("hl", it) }
                    })
            }
        }
        // apply() writes to disk in the background, but later reads of prefs see the new string at
        // once.
        prefs.edit().putString(KEY, root.toString()).apply()
    }

    companion object {
        private const val KEY = "apps_installed_via_bastion"

        /**
         * Given a package's currently visible version (null = hidden) and the install record
         * (null = never recorded), decide which version to adopt and whether it is tracked.
         *
         * Rules:
         * - visible → visible version, untracked
         * - hidden + record not explicitly with a launcher → recorded version, tracked
         * - otherwise → nothing adopted, untracked
         */
        fun resolve(visibleVersion: Long?, recorded: Entry?): Pair<Long?, Boolean> = when {
            // A visible version wins even when an install record exists.
            visibleVersion != null -> visibleVersion to false
            recorded == null -> null to false
            // Hidden with a recorded launcher means nothing is adopted.
            recorded.hasLauncher == true -> null to false
            else -> recorded.versionCode to true
        }
    }
}
