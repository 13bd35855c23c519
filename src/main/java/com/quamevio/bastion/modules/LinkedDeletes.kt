package com.quamevio.bastion.modules

import android.content.Context
import com.quamevio.bastion.database.BastionDatabase

/**
 * Where a module-link record covers a deletion, the deletion must say so before it happens.
 *
 * This class reads the links; [LinkedDelete] builds the prompt from them.
 */
class LinkedDeletes(
    private val host: ModuleHost,
    private val db: BastionDatabase,
) {

    /** Waypoints leaving, by id. */
    suspend fun forWaypoints(ids: Collection<String>): LinkedDelete.Ask? =
        ask(ids.map { ModuleHostCore.Ref("waypoint", it) }.toSet())

    /**
     * Documents leaving, as given in [docs].
     *
     * The document ids are read in chunks of [IN_CHUNK].
     */
    suspend fun forDocuments(docs: Map<String, String>): LinkedDelete.Ask? {
        // Blank ids are dropped and repeats collapsed, so each document id is queried once.
        val ids = docs.values.filter { it.isNotBlank() }.distinct()
        if (ids.isEmpty()) return null
        // Chunks keep each query to at most 500 bound ids; 1,200 ids run as three queries of 500,
        // 500 and 200.
        val rows = ids.chunked(IN_CHUNK).flatMap { db.moduleLinkDao().documentRows(it) }
        return ask(LinkedDelete.documentsLeaving(docs.keys, rows)
            .map { ModuleHostCore.Ref("document", it) }
            .toSet())
    }

    /**
     * Prompt for what is about to leave, or null when nothing leaving is still connected.
     *
     * Module ids are shown by their installed labels where known.
     */
    private suspend fun ask(leaving: Set<ModuleHostCore.Ref>): LinkedDelete.Ask? {
        if (leaving.isEmpty()) return null
        val dao = db.moduleLinkDao()
        val links = leaving.flatMap { dao.linksTo(it.kind, it.id) }
        // With no links there is nothing to ask, and the module scan is skipped.
        if (links.isEmpty()) return null
        // Installed module labels, by module id.
        val names = runCatching { host.scanner.scan() }
            .getOrDefault(emptyList())
            .mapNotNull { module -> module.moduleId?.let { it to module.label } }
            .toMap()
        // Modules not installed, without a module id, or missed by a failed scan show their raw
        // id.
        return LinkedDelete.ask(leaving, links) { id -> names[id] ?: id }
    }

    /** Erase the links the user was asked about. */
    fun removeLinks(ask: LinkedDelete.Ask) {
        host.linksRemovedByUser(ask.linked)
    }

    companion object {
        private const val IN_CHUNK = 500

        fun of(context: Context): LinkedDeletes =
            LinkedDeletes(ModuleHost.get(context), BastionDatabase.getInstance(context))
    }
}
