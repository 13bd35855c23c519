package com.quamevio.bastion.sync

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import org.json.JSONObject

/**
 * Module data — the pure core.
 *
 * One module's data is two remote files under `tools/<moduleId>/`: the versioned
 * `<moduleId>.data` and the withdraw `.withdrawn.json` marker.
 *
 * This file is plain decision logic — layout naming, index extras, marker encoding, lane/scope
 * mapping, the per-module reconcile [plan], and the human labels the caller needs. No I/O.
 */
object ModuleDataLayout {

    /** The remote directory module data lives under. */
    const val TOOLS = "tools"

    /** The withdraw marker sidecar name. */
    const val MARKER = ".withdrawn.json"

    /** The index entry kind for module data. */
    const val KIND_MODULE = "module"

    private val ID = Regex("")

    fun validId(id: String?): Boolean = id != null && ID.matches(id)

    // ---------------- layout naming ----------------

    /** `tools/` under a bare scope root. */
    fun toolsDir(scopeRoot: String): String = joinRemotePath(scopeRoot, TOOLS)

    /** `tools/<moduleId>/` under a scope. */
    fun moduleDir(scopeRoot: String, moduleId: String): String =
        joinRemotePath(toolsDir(scopeRoot), moduleId)

    /** The versioned data file name. */
    fun dataName(moduleId: String): String = "$moduleId.data"

    fun dataPath(scopeRoot: String, moduleId: String): String =
        joinRemotePath(moduleDir(scopeRoot, moduleId), dataName(moduleId))

    fun markerPath(scopeRoot: String, moduleId: String): String =
        joinRemotePath(moduleDir(scopeRoot, moduleId), MARKER)

    /** The index module name of a module's item: `tools/<moduleId>`. */
    fun indexModule(moduleId: String): String = "$TOOLS/$moduleId"

    /** The moduleId a `tools/<moduleId>` item carries, or null (also validates the id). */
    fun moduleIdOf(itemModule: String): String? {
        val moduleId = itemModule.takeIf { it.startsWith("$TOOLS/") }?.substringAfter('/') ?: return null
        return moduleId.takeIf { validId(it) }
    }

    // ---------------- the entry extra ----------------

    /** The sidecar fields decoded from [SyncIndex.Entry.extraJson]. */
    data class Info(val moduleId: String?, val schemaVersion: Int?, val count: Int?)

    /**
     * Build the index entry for a module data file, preserving any other extras already present on
     * [previous]. Total over a null/corrupt previous extra.
     */
    fun entry(
        md5: String,
        size: Long,
        title: String,
        by: SyncIndex.By?,
        at: String,
        moduleId: String,
        schemaVersion: Int?,
        count: Int?,
        previous: SyncIndex.Entry? = null,
    ): SyncIndex.Entry {
        val j = previous?.extraJson?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()
        j.put("module", moduleId)
        if (schemaVersion != null) j.put("schemaVersion", schemaVersion) else j.remove("schemaVersion")
        if (count != null) j.put("count", count) else j.remove("count")
        return SyncIndex.Entry(md5, size, KIND_MODULE, title, by, at, j.toString())
    }

    /** Decode the module sidecar of an entry (total — returns nulls on a malformed extra). */
    fun infoOf(entry: SyncIndex.Entry): Info {
        val j = runCatching { JSONObject(entry.extraJson ?: return Info(null, null, null)) }.getOrNull()
            ?: return Info(null, null, null)
        return Info(
            moduleId = j.optString("module").takeIf { j.has("module") && it.isNotEmpty() },
            schemaVersion = j.intOrNull("schemaVersion"),
            count = j.intOrNull("count"),
        )
    }

    private fun JSONObject.intOrNull(key: String): Int? =
        if (has(key)) runCatching { getInt(key) }.getOrNull() else null

    // ---------------- the withdraw marker ----------------

    /** "x withdrew this" — when, by whom, and which data was current when it was withdrawn. */
    data class Marker(val at: Long, val by: SyncIndex.By?, val dataId: String)

    /** Encode a marker for the `.withdrawn.json` sidecar. */
    fun markerJson(m: Marker): String {
        val by = JSONObject().apply {
            m.by?.team?.let { put("team", it) }
            m.by?.callsign?.let { put("callsign", it) }
            m.by?.role?.let { put("role", it) }
            m.by?.device?.let { put("device", it) }
        }
        return JSONObject().put("", m.at).put("", by).put("dataId", m.dataId).toString()
    }

    /** Decode a marker, or null when it is malformed or carries no dataId. */
    fun parseMarker(text: String): Marker? = runCatching {
        val j = JSONObject(text)
        val dataId = j.optString("dataId").takeIf { it.isNotBlank() } ?: return null
        val by = j.optJSONObject("")?.let {
            SyncIndex.By(
                it.parseMarkerStr("team"),
                it.parseMarkerStr("callsign"),
                it.parseMarkerStr("role"),
                it.parseMarkerStr("device"),
            )
        }
        Marker(at = j.optLong(""), by = by, dataId = dataId)
    }.getOrNull()

    private fun JSONObject.parseMarkerStr(key: String): String? =
        if (has(key)) optString(key).takeIf { it.isNotEmpty() } else null

    // ---------------- per-source memory + the reconcile ----------------

    /** The `lane` or `lane:team` key identifying a source. */
    fun sourceKey(lane: String, team: String?): String =
        if (team.isNullOrBlank()) lane else "$lane:$team"

    /**
     * One module's last-known memory. [handed] is keyed by [sourceKey]; [withdrawnDelivered] and
     * [handedAt] by `sourceKey|dataId`.
     */
    data class Memory(
        val handed: Map<String, List<String>> = emptyMap(),
        val own: List<String> = emptyList(),
        val withdrawnDelivered: List<String> = emptyList(),
        val titles: Map<String, String> = emptyMap(),
        /** The wall-clock time a source was handed a version, keyed `sourceKey|dataId`. */
        val handedAt: Map<String, Long> = emptyMap(),
    ) {
        fun handed(source: String, dataId: String): Boolean = handed[source].orEmpty().contains(dataId)

        /** When [source] was last handed [dataId] (wall-clock epoch ms), or null if never. */
        fun takenAt(source: String, dataId: String): Long? = handedAt["$source|$dataId"]

        fun delivered(source: String, dataId: String): Boolean =
            "$source|$dataId" in withdrawnDelivered
    }

    /** A found module data file with its scope, lane, optional team, index entry and marker. */
    data class Found(
        val moduleId: String,
        val scopeRoot: String,
        val lane: String,
        val team: String?,
        val entry: SyncIndex.Entry?,
        val marker: Marker?,
    ) {
        val dataId: String? get() = entry?.md5

        /** Withdrawn = data present and the marker names THIS version. */
        val withdrawn: Boolean
            get() = marker != null && entry != null && marker.dataId == entry!!.md5

        val sourceKey: String get() = sourceKey(lane, team)
    }

    /** One reconcile step, decided by [plan]. */
    sealed interface Step {
        /** Take [found]'s version. */
        data class Take(val found: Found) : Step

        /** Withdraw version [dataId]; [handed] tells whether this source had handed it. */
        data class Withdraw(val found: Found, val dataId: String, val handed: Boolean) : Step
    }

    /** The current time as an ISO instant, truncated to seconds. */
    fun nowIso(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

    /**
     * The reconcile, per module. [memory] is the module's memory; [heldDataId] is the version held
     * for a source in that module; [maxBytes] bounds a taken file.
     *
     * A marker yields [Step.Withdraw] with `handed=true` when the source handed its version and the
     * withdrawal was not delivered yet, or `handed=false` when it was never handed but is the held
     * version. A version is taken when it is not withdrawn, not own, not handed, not held, and its
     * size is within 1..[maxBytes].
     */
    fun plan(
        found: List<Found>,
        memory: (String) -> Memory,
        heldDataId: (moduleId: String, sourceKey: String) -> String?,
        maxBytes: Long,
    ): List<Step> = buildList {
        for ((moduleId, items) in found.groupBy { it.moduleId }) {
            val mem = memory(moduleId)
            for (f in items) {
                val src = f.sourceKey
                val held = heldDataId(moduleId, src)

                f.marker?.let { m ->
                    val handed = m.dataId
                    val claimed = mem.handed(src, handed)
                    when {
                        claimed && !mem.delivered(src, handed) ->
                            add(Step.Withdraw(f, handed, handed = true))
                        !claimed && handed == held ->
                            add(Step.Withdraw(f, handed, handed = false))
                    }
                }

                val version = f.dataId ?: continue
                val size = f.entry?.size ?: 0L

                if (f.withdrawn || version in mem.own || mem.handed(src, version) || version == held) continue
                if (size in 1L..maxBytes) {
                    add(Step.Take(f))
                }
            }
        }
    }

    // ---------------- lane/scope + label + copy mapping (pure) ----------------

    /**
     * The lane a scope root rides: peer for Wi-Fi Direct, gold for the gold write root, team for
     * an enterprise scope, else server.
     */
    fun laneOf(scopeRoot: String, remoteRoot: String, enterprise: Boolean, wifiDirect: Boolean): String = when {
        wifiDirect -> "peer"
        scopeRoot.trimEnd(*charArrayOf()) == RemoteScopePlanner.goldWriteRoot(remoteRoot).trimEnd(*charArrayOf()) -> "gold"
        enterprise -> "team"
        else -> "server"
    }

    /** The `shared/<team>` owner name from a team scope root, or null. */
    fun teamOf(scopeRoot: String): String? {
        val parts = scopeRoot.trimEnd(*charArrayOf()).split(*charArrayOf())
        // ... shared / <team> / _team   -> team at size-2, "_team" at size-1.
        return if (parts.size >= 3 && parts.last() == "_team" && parts[parts.size - 3] == "shared")
            parts[parts.size - 2].takeIf { it.isNotBlank() } else null
    }

    /** The title, prefixed by the team when one is known. */
    fun loadedTitle(team: String?, title: String): String =
        if (team.isNullOrBlank()) title else team + "" + title

    /** "taken d MMM HH:mm" — the note on a taken data file. */
    fun takenNote(at: Long, zone: ZoneId): String =
        "taken " + TAKEN.format(Instant.ofEpochMilli(at).atZone(zone))

    /**
     * The human place data came from. Total. A team source reads "my team" unless its team is
     * known and not one of [myTeams].
     */
    fun placeLabel(lane: String, callsign: String?, team: String? = null, myTeams: Set<String> = emptySet()): String = when (lane) {
        "peer" -> callsign?.takeIf { it.isNotBlank() } ?: "a nearby device"
        "gold" -> "gold"
        "team" -> if (!team.isNullOrBlank() && team !in myTeams) team else "my team"
        else -> "your server"
    }

    /** A notification title and text. */
    data class Notice(val title: String, val text: String)

    /**
     * A short notice for one outcome, or null for anything but "applied" and "held". When [active]
     * is false, an applied notice asks to switch to [moduleName].
     */
    fun notice(result: String, active: Boolean?, title: String, place: String, moduleName: String): Notice? =
        when (result) {
            "applied" -> if (active == false)
                Notice("$title updated", "From $place \u2014 switch to view it in $moduleName")
            else Notice("$title updated", "From $place")
            "held" -> Notice("$title to review", "From $place")
            else -> null
        }

    /** The contract role for an auth role, or null. */
    fun contractRole(byRole: String?): String? = when (byRole) {
        "TEAM_MEMBER" -> "MEMBER"
        "TEAM_ADMIN" -> "LEAD"
        "GOLD_ADMIN" -> "GOLD"
        else -> null
    }

    /** The wall-clock millis of an ISO `at`, or null. */
    fun atMs(at: String?): Long? = at?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }

    private val TAKEN: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM HH:mm")
}
