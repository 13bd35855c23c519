package com.quamevio.bastion.sync

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Removed-installer suppression. A bounded, most-recent-200 list persisted as
 * one JSON value in the given [SharedPreferences]; suppression matches by index
 * md5 when both sides carry one, else by `(name, size)`.
 */
internal class RemovedInstallers(private val prefs: SharedPreferences) {

    data class Removed(
        val name: String,
        val size: Long,
        val md5: String?,
        val packageName: String?,
    )

    /** Record a hand-deleted installer, keeping only the most-recent [KEEP] entries. */
    fun add(name: String, size: Long, md5: String?, packageName: String? = null) {
        /**
         * distinct keeps the first copy, so re-adding an existing record keeps its old position.
         * takeLast then keeps the newest 200, so the 201st entry evicts the oldest.
         */
        val list = (all() + Removed(name, size, md5, packageName))
            .distinct()
            .takeLast(KEEP)
        val arr = JSONArray()
        /**
         * A null md5 or package is stored as an empty string, and all() reads blanks back as null.
         */
        for (r in list) arr.put(
            JSONObject()
                .put("n", r.name)
                .put("s", r.size)
                .put("m", r.md5 ?: "")
                .put("p", r.packageName ?: "")
        )
        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    /** True when a deleted entry still points at the same file an index row describes. */
    fun matches(name: String, size: Long, indexMd5: String?): Boolean = all().any { removed ->
        if (indexMd5 != null && removed.md5 != null) removed.md5 == indexMd5
        else removed.name == name && removed.size == size
    }

    /**
     * Any parse failure, such as corrupt JSON or a missing "n" or "s", gives an empty list. The
     * next add then stores only the new entry.
     */
    fun all(): List<Removed> = runCatching {
        val arr = JSONArray(prefs.getString(KEY, null) ?: "[]")
        (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            Removed(
                name = o.getString("n"),
                size = o.getLong("s"),
                md5 = o.optString("m").takeIf { m -> m.isNotBlank() },
                packageName = o.optString("p").takeIf { p -> p.isNotBlank() },
            )
        }
    }.getOrDefault(emptyList())

    private companion object {
        const val KEY = "apps_removed_installers"
        const val KEEP = 200
    }
}
