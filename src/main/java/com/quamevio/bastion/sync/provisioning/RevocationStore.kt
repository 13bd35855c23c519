package com.quamevio.bastion.sync.provisioning

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local record of revocations, kept in [SharedPreferences]:
 *   - a blocklist of entries: exact 32-char md5s, plain package names (every version blocked)
 *     and `app:<pkg>:<maxVersion>` entries (versions up to maxVersion blocked);
 *   - the revocation issues, one per ref, with their sent state, optional titles and the
 *     app file md5s recorded for each ref.
 */
class RevocationStore(private val prefs: SharedPreferences) {

    /**
     * toSet() copies the stored set, so callers never hold the instance SharedPreferences
     * returned.
     */
    fun blockedMd5s(): Set<String> =
        prefs.getStringSet(KEY_BLOCKED, emptySet())?.toSet() ?: emptySet()

    fun isBlocked(md5: String): Boolean = md5 in blockedMd5s()

    fun block(md5: String) {
        // Writes a new set each time, so the set read above is never changed in place; a duplicate
        // md5 leaves the set unchanged.
        prefs.edit().putStringSet(KEY_BLOCKED, blockedMd5s() + md5).apply()
    }

    /**
     * Blocks [packageName] at versions up to [maxVersion], stored as `app:<pkg>:<maxVersion>`.
     * Only the highest recalled version per package is kept, so a lower recall never shrinks an
     * existing block. A null [maxVersion] blocks every version through the plain package name.
     */
    fun blockApp(packageName: String, maxVersion: Long?) {
        if (maxVersion == null) return block(packageName)
        // A plain package entry reports Long.MAX_VALUE here, so once every version is blocked no
        // versioned entry is added. E.g. with app:p:5 stored, blockApp(p, 3) returns early and
        // blockApp(p, 7) replaces it with app:p:7.
        appBlockedUpTo(packageName)?.let { if (it >= maxVersion) return }
        // Drop any lower recalled version for this package, then record the new one.
        val kept = blockedMd5s().filterNot { it.startsWith("app:$packageName:") }.toSet()
        prefs.edit().putStringSet(KEY_BLOCKED, kept + "app:$packageName:$maxVersion").apply()
    }

    /**
     * Highest app version recalled for [packageName], or null if none. A plain [packageName]
     * entry means every version is blocked, so it reports [Long.MAX_VALUE].
     */
    fun appBlockedUpTo(packageName: String): Long? {
        val all = blockedMd5s()
        if (packageName in all) return Long.MAX_VALUE
        return all.filter { it.startsWith("app:$packageName:") }
            .mapNotNull { it.substringAfterLast(':').toLongOrNull() }
            .maxOrNull()
    }

    /**
     * Recalled apps as `pkg -> highest recalled version`; a plain package entry maps to
     * [Long.MAX_VALUE] (every version). md5 entries never map to a package and are skipped.
     */
    fun recalledApps(): Map<String, Long> {
        val recalled = mutableMapOf<String, Long>()
        for (e in blockedMd5s()) {
            when {
                e.startsWith("app:") -> {
                    val pkg = e.removePrefix("app:").substringBeforeLast(':')
                    val max = e.substringAfterLast(':').toLongOrNull() ?: continue
                    // Several versioned entries for one package collapse to the highest version.
                    recalled[pkg] = maxOf(recalled[pkg] ?: Long.MIN_VALUE, max)
                }
                // Anything not starting with app: that isn't 32 lowercase hex chars counts as a
                // plain package name.
                !MD5.matches(e) -> recalled[e] = Long.MAX_VALUE // plain package form
            }
        }
        return recalled
    }

    /** Stored revocation issues, one per ref; empty if none are stored or they can't be read. */
    fun issues(): List<ProvisioningBundle.Revocation> {
        val raw = prefs.getString(KEY_ISSUES, null) ?: return emptyList()
        // Any unreadable issue JSON yields an empty list rather than a throw.
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // A missing maxVersion reads back as null, matching persistIssues, which omits the
                // field for a null version.
                ProvisioningBundle.Revocation(
                    kind = o.getString("kind"),
                    ref = o.getString("ref"),
                    reason = o.optString("reason", ""),
                    maxVersion = if (o.has("maxVersion")) o.optLong("maxVersion") else null,
                )
            }
        } catch (e: Exception) { emptyList() }
    }

    fun addIssue(rev: ProvisioningBundle.Revocation, title: String? = null, appFileMd5s: Collection<String> = emptyList()) {
        // An APP issue for a ref already stored keeps the earlier maxVersion when that one is
        // higher or null (every version), so a later lower recall never narrows it. The new
        // issue then replaces the earlier one for the same ref.
        val prior = issues().firstOrNull { it.ref == rev.ref }
        // E.g. prior APP issue at 5 and new at 3 keeps 5. A prior null stays null. A new null is
        // kept as given.
        val eff = if (rev.kind == "APP" && prior != null && rev.maxVersion != null &&
            (prior.maxVersion == null || prior.maxVersion > rev.maxVersion)) rev.copy(maxVersion = prior.maxVersion)
            else rev
        val next = issues().filterNot { it.ref == rev.ref } + eff
        // Record the ref's file md5s (append + distinct).
        if (appFileMd5s.isNotEmpty()) {
            val j = appFiles()
            // optString gives an empty string for an unknown ref, and the blank filter drops the
            // resulting empty piece.
            val cur = j.optString(rev.ref).split(',').filter { it.isNotBlank() }
            j.put(rev.ref, (cur + appFileMd5s).distinct().joinToString(","))
            prefs.edit().putString(KEY_APP_FILES, j.toString()).apply()
        }
        persistIssues(next)
        // Re-recording a ref clears its sent mark, so the updated issue counts as unsent again.
        prefs.edit().putStringSet(KEY_SENT, sentRefs() - rev.ref).apply()
        // A null title leaves any stored title for the ref untouched.
        if (title != null) prefs.edit().putString(KEY_TITLES, titles().apply { put(rev.ref, title) }.toString()).apply()
    }

    fun appFileMd5s(): Set<String> {
        val j = appFiles()
        // Union of the md5s across every ref; duplicates shared by refs appear once.
        return j.keys().asSequence().flatMap { j.getString(it).split(',').asSequence() }
            .filter { it.isNotBlank() }.toSet()
    }
    private fun appFiles(): JSONObject = runCatching {
        JSONObject(prefs.getString(KEY_APP_FILES, null) ?: "{}")
    }.getOrDefault(JSONObject())

    /** Stored title for [ref], or null if none. */
    fun titleOf(ref: String): String? = titles().optString(ref).takeIf { it.isNotEmpty() }
    private fun titles(): JSONObject = runCatching {
        JSONObject(prefs.getString(KEY_TITLES, null) ?: "{}")
    }.getOrDefault(JSONObject())

    /** Refs already marked sent; [addIssue] un-marks the ref it records. */
    fun sentRefs(): Set<String> =
        prefs.getStringSet(KEY_SENT, emptySet())?.toSet() ?: emptySet()

    fun markSent(refs: Set<String>) {
        prefs.edit().putStringSet(KEY_SENT, sentRefs() + refs).apply()
    }

    fun clearIssues() = prefs.edit().remove(KEY_ISSUES).apply()

    private fun persistIssues(items: List<ProvisioningBundle.Revocation>) {
        val arr = JSONArray()
        items.forEach {
            arr.put(JSONObject().put("kind", it.kind).put("ref", it.ref).put("reason", it.reason)
                .apply { it.maxVersion?.let { v -> put("maxVersion", v) } })
        }
        prefs.edit().putString(KEY_ISSUES, arr.toString()).apply()
    }

    companion object {
        const val KEY_BLOCKED = "revocation_blocked_md5s"
        private const val KEY_ISSUES = "revocation_issues"
        private const val KEY_SENT = "revocation_issues_sent"
        private const val KEY_APP_FILES = "revocation_issue_app_files"
        private const val KEY_TITLES = "revocation_issue_titles"
        // Prefix of an app entry, so it can't collide with an md5.
        private const val APP_PREFIX = "app:"
        private val MD5 = Regex("[0-9a-f]{32}")
    }
}
