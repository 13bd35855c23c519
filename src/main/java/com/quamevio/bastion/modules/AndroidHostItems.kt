package com.quamevio.bastion.modules

import android.content.Context
import android.content.pm.PackageManager
import com.quamevio.bastion.database.BastionDatabase

/**
 * Android implementation of [ModuleHostCore.Items]: resolves linked items
 * against Room and PackageManager, and lists pickable items.
 */
class AndroidHostItems(
    private val context: Context,
    private val db: BastionDatabase,
) : ModuleHostCore.Items {

    /** What a resolved reference opens. */
    sealed interface OpenTarget {
        data class Tool(val packageName: String) : OpenTarget
        data class Waypoint(val id: String) : OpenTarget
        /**
         * Holds the row's id, not the md5 that the document Ref carries and is looked up by.
         */
        data class Document(val docId: String) : OpenTarget
    }

    /** Label of an installed package, or null if it isn't installed. */
    internal fun toolLabel(packageName: String): String? = try {
        val pm = context.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
    } catch (se: PackageManager.NameNotFoundException) {
        null
    }

    // ── Items resolution ─────────────────────────────
    override suspend fun title(kind: String, id: String): String? = when (kind) {
        "tool" -> toolLabel(id)
        "waypoint" -> db.waypointDao().getById(id)?.title
        "document" -> db.documentDao().getByMd5(id)?.title
        else -> null
    }

    /** Everything linkable of [kind], for the pick browser. */
    suspend fun pickList(kind: String): List<ModulePick.Item> = when (kind) {
        "tool" -> ModulePick.tools(
            db.toolShortcutDao().getAllOnce(),
            ::toolLabel,
        )
        "waypoint" -> ModulePick.waypoints(db.waypointDao().getAllOnce())
        "document" -> ModulePick.documents(db.documentDao().getAllOnce())
        else -> emptyList()
    }

    /** Resolves [ref] to something openable, or null if it isn't on this device. */
    suspend fun openTarget(ref: ModuleHostCore.Ref): OpenTarget? = when (ref.kind) {
        "tool" ->
            if (toolLabel(ref.id) != null) OpenTarget.Tool(ref.id) else null
        "waypoint" ->
            db.waypointDao().getById(ref.id)?.let { OpenTarget.Waypoint(it.id) }
        "document" ->
            db.documentDao().getByMd5(ref.id)?.let { OpenTarget.Document(it.id) }
        else -> null
    }

    /**
     * The subset of [linked] present on this device: waypoints and documents
     * reported by the link DAO (queried in chunks of [IN_CHUNK] ids), and tools
     * whose package is installed.
     */
    suspend fun existing(linked: Set<ModuleHostCore.Ref>): Set<ModuleHostCore.Ref> {
        val linkDao = db.moduleLinkDao()
        // Splitting keeps each IN query to at most 500 ids. For example, 1,200 ids make three
        // queries of 500, 500 and 200. An empty set makes no chunks, so no query runs.
        val waypoints = linked.idsOf("waypoint").chunked(IN_CHUNK)
            .flatMap { chunk -> linkDao.waypointsOnDevice(chunk) }
        val documents = linked.idsOf("document").chunked(IN_CHUNK)
            .flatMap { chunk -> linkDao.documentsOnDevice(chunk) }
        // Tools are not checked against the database here; each id costs one PackageManager
        // lookup.
        val tools = linked.idsOf("tool")
            .filter { toolLabel(it) != null }
        // Collecting into a HashSet drops duplicate refs, and plus keeps the result a Set.
        return waypoints.mapTo(HashSet()) { ModuleHostCore.Ref("waypoint", it) }
            .plus(documents.map { ModuleHostCore.Ref("document", it) })
            .plus(tools.map { ModuleHostCore.Ref("tool", it) })
    }

    private fun Set<ModuleHostCore.Ref>.idsOf(kind: String): List<String> =
        filter { it.kind == kind }.map { it.id }

    companion object {
        /** Maximum number of ids passed to a single IN query. */
        private const val IN_CHUNK = 500
    }
}
