package com.quamevio.bastion.sync

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.json.JSONObject

/**
 * The per-folder sync manifest, and the human-readable ownership log.
 *
 * Schema (JSON object stored as `.bastion-index.json`):
 * ```
 * { "v": 1, "module": "library|waypoints|maps|annotations|apps",
 *   "entries": { "<path>": { "md5": "…", "size": 0,
 *        "kind": "book|waypoint|map|layer|app", "title": "…",
 *        "by": { "team": "…", "callsign": "…", "role": "…", "device": "…" },
 *        "at": "<iso8601>", …extras } } }
 * ```
 * Compact core keys are always written; richer optional fields ride along when available.
 * Unknown keys are preserved so older/newer writers never lose data.
 */
object SyncIndex {

    const val VERSION = 1
    const val FILE_NAME = ".bastion-index.json"

    // Module keys
    const val MODULE_LIBRARY = "library"
    const val MODULE_WAYPOINTS = "waypoints"
    const val MODULE_MAPS = "maps"
    const val MODULE_ANNOTATIONS = "annotations"
    const val MODULE_APPS = "apps"

    // Kinds (the value vocabulary)
    const val KIND_BOOK = "book"
    const val KIND_WAYPOINT = "waypoint"
    const val KIND_MAP = "map"
    const val KIND_LAYER = "layer"
    const val KIND_APP = "app"

    fun kindOf(module: String): String = when (module) {
        MODULE_WAYPOINTS -> KIND_WAYPOINT
        MODULE_MAPS -> KIND_MAP
        MODULE_ANNOTATIONS -> KIND_LAYER
        MODULE_APPS -> KIND_APP
        else -> KIND_BOOK
    }

    /** Who owns a file — the human-readable audit log written into the index. */
    data class By(
        val team: String? = null,
        val callsign: String? = null,
        val role: String? = null,
        val device: String? = null,
    )

    data class Entry(
        val md5: String,
        val size: Long,
        val kind: String? = null,
        val title: String? = null,
        val by: By? = null,
        val at: String? = null,
        /** Serialized JSON of any unknown extra keys, preserved verbatim on rewrite. */
        val extraJson: String? = null,
    )

    /** MD5 (hex) of a file, streamed so large content doesn't load into memory. Null on error. */
    fun fileMd5(file: File): String? = runCatching {
        val digest = MessageDigest.getInstance("MD5")
        FileInputStream(file).use { input ->
            val buf = ByteArray(65536)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        /**
         * Each byte becomes two lowercase hex digits, with negative bytes printed unsigned, so an
         * MD5 always gives a 32-character string.
         */
        digest.digest().joinToString("") { "%02x".format(it) }
    }.getOrNull()

    /**
     * Add stub entries for files that exist locally but are absent from [current]. Each stub
     * records the file's md5/size/mtime plus the module's kind so that [shouldTransfer] treats
     * it as "known and equal" when the md5 matches.
     *
     * [found] maps path → Triple(size, lastModifiedMs, md5). Files already present in [current]
     * are left untouched. Returns [current] unchanged when nothing needs backfilling.
     */
    fun withMissing(
        module: String,
        current: Map<String, Entry>,
        found: Map<String, Triple<Long, Long, String>>,
    ): Map<String, Entry> {
        // Paths already in current win; a found entry never overwrites an indexed one, even if its
        // md5 differs.
        val missing = found.filterKeys { it !in current }
        if (missing.isEmpty()) return current
        // A copy, so the caller's map is not mutated; existing entries keep their order and stubs
        // are appended after them.
        val out = LinkedHashMap(current)
        for ((path, meta) in missing) {
            val (size, mtimeMs, md5) = meta
            out[path] = Entry(
                md5 = md5,
                size = size,
                kind = kindOf(module),
                at = if (mtimeMs > 0)
                    Instant.ofEpochMilli(mtimeMs).truncatedTo(ChronoUnit.SECONDS).toString()
                else null,
            )
        }
        return out
    }

    /**
     * Core MD5 merge rule:
     *
     * - When the file is absent from the index, returns [sizeMtimeFallback].
     * - Otherwise returns true (transfer) when there is no local MD5 or it differs from the
     *   index's recorded MD5.
     */
    fun shouldTransfer(
        path: String,
        localMd5: String?,
        remoteIndex: Map<String, SyncIndex.Entry>,
        sizeMtimeFallback: Boolean,
    ): Boolean {
        val remoteEntry = remoteIndex[path]
        // An unindexed path is not judged by MD5; the caller picks the answer.
        if (remoteEntry == null) return sizeMtimeFallback          // not indexed
        return localMd5 == null || localMd5 != remoteEntry.md5     // unknown or drifted
    }

    // ---- (de)serialization --------------------------------------------------------------

    /** Serialize a module's entries to the on-wire JSON. */
    fun serialize(module: String, entries: Map<String, Entry>): String =
        JSONObject().apply {
            // Always stamps the current version; parsing never reads "v" or "module".
            put("v", VERSION)
            put("module", module)
            put(
                "entries",
                JSONObject().also { map ->
                    for ((path, entry) in entries) map.put(path, entryJson(entry))
                },
            )
        }.toString(2)

    /** Parse the on-wire JSON into `path → Entry`. Missing/unparseable ⇒ empty. */
    fun parse(json: String): Map<String, Entry> = parseOrNull(json) ?: emptyMap()

    /**
     * Like [parse] but returns `null` when the JSON is unparseable rather than an empty map.
     * A parseable document without an `entries` object yields an empty map.
     */
    fun parseOrNull(json: String): Map<String, Entry>? = runCatching {
        val root = JSONObject(json)
        // Returns from parseOrNull itself, so a valid document without entries gives an empty map,
        // not null.
        val entries = root.optJSONObject("entries") ?: return emptyMap()
        val out = linkedMapOf<String, Entry>()
        val keys = entries.keys()
        while (keys.hasNext()) {
            val path = keys.next()
            // Non-object entry values are skipped and so vanish on the next serialize.
            val obj = entries.optJSONObject(path) ?: continue
            out[path] = entryOf(obj)
        }
        out
    }.getOrNull()

    private fun entryJson(entry: Entry): JSONObject {
        // Extras are laid down first so the modelled fields below overwrite any same-named key.
        // Unparseable extraJson is dropped.
        val o = entry.extraJson?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()
        o.put("md5", entry.md5)
        o.put("size", entry.size)
        entry.kind?.let { o.put("kind", it) }
        entry.title?.let { o.put("title", it) }
        entry.by?.let { by ->
            o.put(
                "by",
                JSONObject().apply {
                    by.team?.let { put("team", it) }
                    by.callsign?.let { put("callsign", it) }
                    by.role?.let { put("role", it) }
                    by.device?.let { put("device", it) }
                },
            )
        }
        entry.at?.let { o.put("at", it) }
        return o
    }

    private fun entryOf(o: JSONObject): Entry {
        // A "by" object whose fields are all absent or empty still yields a By of nulls, which
        // serializes back as an empty "by" object.
        val byObj = o.optJSONObject("by")
        val by = byObj?.let {
            By(
                team = it.nonEmptyString("team"),
                callsign = it.nonEmptyString("callsign"),
                role = it.nonEmptyString("role"),
                device = it.nonEmptyString("device"),
            )
        }
        // Collect keys we don't model so they can be re-emitted.
        val extras = JSONObject()
        val it = o.keys()
        while (it.hasNext()) {
            val k = it.next()
            // The raw value is kept, nested objects included, so unknown keys are re-emitted
            // unchanged.
            if (k !in CORE_KEYS) extras.put(k, o.get(k))
        }
        return Entry(
            md5 = o.optString("md5"),
            size = o.optLong("size"),
            kind = o.nonEmptyString("kind"),
            title = o.nonEmptyString("title"),
            by = by,
            at = o.nonEmptyString("at"),
            extraJson = if (extras.length() > 0) extras.toString() else null,
        )
    }

    /**
     * Absent and empty strings both map to null, so they are omitted when the entry is written
     * back.
     */
    private fun JSONObject.nonEmptyString(key: String): String? =
        optString(key).takeIf { has(key) && it.isNotEmpty() }

    // Keys we model explicitly; everything else round-trips via extraJson.
    private val CORE_KEYS = setOf("md5", "size", "kind", "title", "by", "at")
}
