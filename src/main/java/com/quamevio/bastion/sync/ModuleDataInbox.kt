package com.quamevio.bastion.sync

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * This user's datasets held for modules.
 *
 * Each kept file sits alongside a small JSON sidecar:
 * ```
 *   {files}/module-data/held/<moduleId>/<source>.data      the dataset itself
 *   {files}/module-data/held/<moduleId>/<source>.json      the sidecar provenance/index
 *   {files}/module-data/held/<moduleId>/<source>.incoming  mid-download; never listed
 * ```
 *
 * The memory lives beside it in prefs, because it is small — ids and a title, no file bytes
 * (see [ModuleDataLayout.Memory]): `module_data_memory` (JSON, by module id) and
 * `module_data_pending_withdrawals` (the queue of withdrawals not yet delivered).
 */
class ModuleDataInbox(
    private val dir: File,
    private val prefs: SharedPreferences,
) {
    /** One held dataset: the file plus the provenance its sidecar recorded; [source] keys the memory. */
    data class Held(
        val moduleId: String,
        val file: File,
        val dataId: String,
        val lane: String,
        val team: String?,
        val title: String?,
        val callsign: String?,
        val role: String?,
        val at: Long?,
        val schemaVersion: Int?,
        /** Label for where the dataset came from. */
        val place: String,
    ) {
        /**
         * Uses the same key as PendingWithdrawal.source, so a held dataset and a queued withdrawal
         * for it compare equal.
         */
        val source: String get() = ModuleDataLayout.sourceKey(lane, team)
    }

    /** A withdrawal waiting in the queue stored under [KEY_PENDING]; [place] is the label
     *  captured when it was queued. */
    data class PendingWithdrawal(
        val moduleId: String,
        val dataId: String,
        val lane: String,
        val team: String?,
        val callsign: String?,
        val title: String?,
        val place: String,
        val at: Long,
    ) {
        val source: String get() = ModuleDataLayout.sourceKey(lane, team)
    }

    /**
     * The held directory is created on every access. A module's own directory is not, and
     * listFiles on a missing one returns null, which orEmpty turns into an empty list.
     */
    private val root get() = File(dir, "held").apply { mkdirs() }

    private fun moduleDir(moduleId: String) = File(root, moduleId)

    /** Replaces anything outside `[a-z0-9_-]`, so [source] is safe to use as a file name. */
    private fun fileName(source: String) = source.replace(Regex("[^a-z0-9_-]"), "_")

    /** Every held dataset, across modules, ordered by module directory name. */
    @Synchronized
    fun held(): List<Held> =
        (root.listFiles { f -> f.isDirectory }.orEmpty())
            .sortedBy { it.name }
            .flatMap { held(it.name) }

    /** This module's held datasets, in sidecar name order. A sidecar that can't be read or whose
     *  data file is gone is skipped. */
    @Synchronized
    fun held(moduleId: String): List<Held> =
        (moduleDir(moduleId).listFiles { f -> f.name.endsWith(".json") }.orEmpty())
            .sortedBy { it.name }
            .mapNotNull { readHeld(moduleId, it) }

    /** The dataset this module keeps from [source], if any. */
    @Synchronized
    fun held(moduleId: String, source: String): Held? =
        held(moduleId).firstOrNull { it.source == source }

    /** Where an incoming body lands before [hold] seals it. */
    fun incoming(moduleId: String, source: String): File =
        File(moduleDir(moduleId).apply { mkdirs() }, "${fileName(source)}.incoming")

    /**
     * Seal [file] as kept and write its sidecar, returning the record whose `file` is the kept
     * file itself. Null means the body couldn't be moved or copied into place.
     */
    @Synchronized
    fun hold(file: File, held: Held): Held? {
        val d = moduleDir(held.moduleId).apply { mkdirs() }
        // Every file for a source shares this base name and differs only by extension. drop relies
        // on that to remove all three.
        val base = File(d, fileName(held.source))
        val keep = File("${base.path}.data")
        // Clear any earlier kept file first, because File.renameTo can fail when the target
        // already exists.
        keep.delete()
        if (!file.renameTo(keep)) {
            // Rename failed: fall back to copy-then-delete.
            val copied = runCatching { file.copyTo(keep, overwrite = true) }.isSuccess
            if (!copied) {
                // The earlier .data was already deleted above, so after a failed copy this source
                // holds nothing. Its old sidecar may remain, but readHeld skips it because the
                // data file is missing.
                file.delete()
                return null
            }
            file.delete()
        }
        val meta = JSONObject()
            .put("dataId", held.dataId)
            .put("lane", held.lane)
            .put("team", held.team.orEmpty())
            .put("title", held.title.orEmpty())
            .put("callsign", held.callsign.orEmpty())
            .put("role", held.role.orEmpty())
            .put("at", held.at ?: 0L)
            .put("schemaVersion", held.schemaVersion ?: -1)
            .put("place", held.place)
        // The sidecar is written only after the data file is in place, and readHeld needs both, so
        // a half-sealed dataset is never listed. Absent values are stored as "", 0 or -1, and
        // readHeld reads them back as null.
        File("${base.path}.json").writeText(meta.toString())
        // The returned record points at the kept file, not at the [file] passed in.
        return held.copy(file = keep)
    }

    /** Delete one held dataset — data file, sidecar and any mid-download `.incoming`. */
    @Synchronized
    fun drop(moduleId: String, source: String) {
        val folder = moduleDir(moduleId)
        val base = File(folder, fileName(source))
        File("${base.path}.data").delete()
        File("${base.path}.json").delete()
        File("${base.path}.incoming").delete()
    }

    private fun readHeld(moduleId: String, metaFile: File): Held? {
        // An unreadable sidecar, or one whose data file is missing, yields no entry.
        val data = File(metaFile.path.removeSuffix(".json") + ".data")
        // Only dataId and lane are required; any other field may be absent.
        val meta = runCatching { JSONObject(metaFile.readText()) }.getOrNull() ?: return null
        if (!data.isFile) return null
        return Held(
            moduleId = moduleId,
            file = data,
            dataId = meta.optNonEmpty("dataId") ?: return null,
            lane = meta.optNonEmpty("lane") ?: return null,
            team = meta.optNonEmpty("team"),
            title = meta.optNonEmpty("title"),
            callsign = meta.optNonEmpty("callsign"),
            role = meta.optNonEmpty("role"),
            at = meta.optLong("at").takeIf { it > 0 },
            schemaVersion = meta.optInt("schemaVersion", -1).takeIf { it >= 0 },
            // Sidecars without a stored place derive it from lane, callsign and team.
            place = meta.optNonEmpty("place")
                ?: ModuleDataLayout.placeLabel(meta.optNonEmpty("lane").orEmpty(),
                    meta.optNonEmpty("callsign"), meta.optNonEmpty("team")),
        )
    }

    /**
     * optString gives "" for a missing key, so a missing key and an empty value both read as null.
     * This matches how hold writes nulls.
     */
    private fun JSONObject.optNonEmpty(key: String): String? =
        optString(key).takeIf { it.isNotEmpty() }

    /** This module's memory; a missing or unreadable entry reads as empty memory. */
    @Synchronized
    fun memory(moduleId: String): ModuleDataLayout.Memory = all().optJSONObject(moduleId).let { o ->
        if (o == null) ModuleDataLayout.Memory() else ModuleDataLayout.Memory(
            handed = memoryLists(o, "handed"),
            own = memoryList(o.optJSONArray("own")),
            withdrawnDelivered = memoryList(o.optJSONArray("withdrawn")),
            titles = memoryStrings(o, "titles"),
            handedAt = o.optJSONObject("handedAt")?.let { h ->
                h.keys().asSequence().associateWith { h.optLong(it) }
            }.orEmpty(),
        )
    }

    private fun memoryList(a: JSONArray?) =
        a?.let { (0 until it.length()).map { i -> it.optString(i) } }.orEmpty()

    private fun memoryLists(o: JSONObject, key: String): Map<String, List<String>> =
        o.optJSONObject(key)?.let { m -> m.keys().asSequence().associateWith { memoryList(m.optJSONArray(it)) } }.orEmpty()

    private fun memoryStrings(o: JSONObject, key: String): Map<String, String> =
        o.optJSONObject(key)?.let { m -> m.keys().asSequence().associateWith { m.optString(it) } }.orEmpty()

    // ── Memory (see [ModuleDataLayout.Memory]) ──────

    @Synchronized
    fun handedOver(moduleId: String, source: String, dataId: String, title: String?, at: Long = System.currentTimeMillis()) = edit(moduleId) { m ->
        val key = "$source|$dataId"
        // handedAt keys use the form "source|dataId", the same form withdrawalDelivered stores.
        m.copy(
            handed = m.handed + (source to (m.handed[source].orEmpty() bounded dataId)),
            titles = if (title != null) m.titles + (source to title) else m.titles,
            // Re-handing moves the key to the end; only the newest entries are kept.
            handedAt = (m.handedAt - key + (key to at)).toList().takeLast(MAX_REMEMBERED).toMap(),
        )
    }

    /**
     * Own exports are tracked by dataId alone, without a source, and kept to the newest 50.
     */
    @Synchronized
    fun exported(moduleId: String, dataId: String) = edit(moduleId) { m ->
        m.copy(own = m.own bounded dataId)
    }

    @Synchronized
    fun withdrawalDelivered(moduleId: String, source: String, dataId: String) = edit(moduleId) { m ->
        m.copy(withdrawnDelivered = m.withdrawnDelivered bounded "$source|$dataId")
    }

    // ── The pending withdrawal queue ──────────────────────────────────

    @Synchronized
    fun pendingWithdrawals(): List<PendingWithdrawal> {
        // An unreadable queue reads as empty. Single entries missing module, dataId or lane are
        // skipped rather than failing the whole queue.
        val a = runCatching { JSONArray(prefs.getString(KEY_PENDING, "[]")) }.getOrNull() ?: return emptyList()
        return (0 until a.length()).mapNotNull { i ->
            val o = a.optJSONObject(i) ?: return@mapNotNull null
            // A missing "at" reads as 0.
            PendingWithdrawal(
                moduleId = o.optNonEmpty("module") ?: return@mapNotNull null,
                dataId = o.optNonEmpty("dataId") ?: return@mapNotNull null,
                lane = o.optNonEmpty("lane") ?: return@mapNotNull null,
                team = o.optNonEmpty("team"),
                callsign = o.optNonEmpty("callsign"),
                title = o.optNonEmpty("title"),
                // A missing place reads as empty rather than dropping the entry.
                place = o.optNonEmpty("place").orEmpty(),
                at = o.optLong("at"),
            )
        }
    }

    @Synchronized
    fun setPendingWithdrawals(list: List<PendingWithdrawal>) {
        val a = JSONArray()
        // Of duplicate entries for one module/source/dataId the first wins; the trim then keeps
        // the last 50 in queue order.
        val distinct = list.distinctBy { Triple(it.moduleId, it.source, it.dataId) }.takeLast(50)
        for (p in distinct) a.put(JSONObject()
            .put("module", p.moduleId).put("dataId", p.dataId).put("lane", p.lane)
            .put("team", p.team.orEmpty()).put("callsign", p.callsign.orEmpty())
            .put("title", p.title.orEmpty()).put("place", p.place).put("at", p.at))
        prefs.edit().putString(KEY_PENDING, a.toString()).apply()
    }

    @Synchronized
    fun forget(moduleId: String) {
        // Forgetting clears all three stores: the files, this module's memory and its queued
        // withdrawals.
        moduleDir(moduleId).deleteRecursively()
        val all = all()
        all.remove(moduleId)
        prefs.edit()
            .putString(KEY_MEMORY, all.toString())
            .apply()
        // Drop this module's queued withdrawals too.
        setPendingWithdrawals(pendingWithdrawals().filterNot { it.moduleId == moduleId })
    }

    /**
     * An unreadable store reads as empty. The next edit then writes a store that holds only the
     * edited module.
     */
    private fun all(): JSONObject = runCatching { JSONObject(prefs.getString(KEY_MEMORY, "{}")) }.getOrNull() ?: JSONObject()

    private fun edit(moduleId: String, change: (ModuleDataLayout.Memory) -> ModuleDataLayout.Memory) {
        val m = change(memory(moduleId))
        val o = JSONObject()
            .put("handed", JSONObject().also { j -> m.handed.forEach { (k, v) -> j.put(k, JSONArray(v)) } })
            .put("own", JSONArray(m.own))
            .put("withdrawn", JSONArray(m.withdrawnDelivered))
            .put("titles", JSONObject().also { j -> m.titles.forEach { (k, v) -> j.put(k, v) } })
            .put("handedAt", JSONObject().also { j -> m.handedAt.forEach { (k, v) -> j.put(k, v) } })
        // Re-reads the whole store and replaces only this module's entry, so other modules' memory
        // is kept.
        prefs.edit().putString(KEY_MEMORY, all().put(moduleId, o).toString()).apply()
    }

    /**
     * Removing the value before appending moves a repeat to the end instead of duplicating it, so
     * the 50 kept are the most recent. For example, [a, b, c] bounded b gives [a, c, b].
     */
    private infix fun List<String>.bounded(add: String): List<String> = (this - add + add).takeLast(MAX_REMEMBERED)

    companion object {
        const val KEY_MEMORY = "module_data_memory"
        const val KEY_PENDING = "module_data_pending_withdrawals"

        /** How many entries each remembered list or timestamp map keeps; older ones are evicted. */
        private const val MAX_REMEMBERED = 50

        // Both the held files and the prefs live in app-private storage.
        fun of(context: Context): ModuleDataInbox = ModuleDataInbox(
            File(context.filesDir, "module-data"),
            context.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE),
        )
    }
}
