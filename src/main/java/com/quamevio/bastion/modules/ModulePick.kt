package com.quamevio.bastion.modules

import com.quamevio.bastion.database.DocumentEntity
import com.quamevio.bastion.database.ToolShortcutEntity
import com.quamevio.bastion.database.WaypointEntity

/**
 * Pure shaping of the pick sheet (no Android, no Compose): turning table rows into rows the
 * sheet shows.
 */
object ModulePick {

    /**
     * id is the waypoint id, the document md5 or the tool's package name, depending on the list.
     */
    data class Item(val id: String, val title: String, val line: String)

    /**
     * Newest waypoints first.
     */
    fun waypoints(all: List<WaypointEntity>): List<Item> =
        all.sortedByDescending { it.createdAt }.map { Item(it.id, it.title, it.mgrs) }

    /** Addressable documents: only rows with an md5, once per content, sorted by name. */
    fun documents(all: List<DocumentEntity>): List<Item> =
        all.filter { it.md5.isNotBlank() }
            .sortedBy { it.title.lowercase() }
            .distinctBy { it.md5 }
            .map { Item(it.md5, it.title, it.format.name) }

    /** Launchable tools, one row per package whose app name [systemLabel] resolves (null skips
     *  the package), titled by the first non-blank custom label, else the app's name. */
    fun tools(
        shortcuts: List<ToolShortcutEntity>,
        systemLabel: (String) -> String?,
    ): List<Item> =
        shortcuts.sortedBy { it.sortOrder }
            .groupBy { it.packageName }
            .mapNotNull { (pkg, rows) ->
                val system = systemLabel(pkg) ?: return@mapNotNull null
                // Rows were sorted by sortOrder before grouping, and groupBy keeps that order, so
                // the lowest-sortOrder non-blank label wins.
                val custom = rows.firstOrNull { it.customLabel.isNotBlank() }?.customLabel
                Item(pkg, custom ?: system, pkg)
            }
            .sortedBy { it.title.lowercase() }

    /** Case-insensitive match on title or line; an empty query keeps everything. */
    fun filter(items: List<Item>, query: String): List<Item> {
        // Trimmed, so a whitespace-only query also keeps everything.
        val needle = query.trim()
        if (needle.isEmpty()) return items
        return items.filter {
            it.title.contains(needle, ignoreCase = true) ||
                it.line.contains(needle, ignoreCase = true)
        }
    }

    fun noun(kind: String): String = when (kind) {
        "document" -> "document"
        "waypoint" -> "waypoint"
        "tool" -> "tool"
        else -> "item"
    }

    /**
     * Unknown kinds give "items".
     */
    fun plural(kind: String): String = "${noun(kind)}s"
}
