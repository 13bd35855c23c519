package com.quamevio.bastion.modules

import com.quamevio.bastion.database.DocumentRow
import com.quamevio.bastion.database.ModuleLinkEntity

/**
 * The questions asked before a delete: which of the leaving items other modules link to,
 * which modules those links come from, and what should happen to them.
 */
object LinkedDelete {

    const val KEEP = "Delete, keep the links"
    const val REMOVE = "Delete and remove the links"
    const val CANCEL = "Cancel"

    const val EXPLAIN = "Kept links work again if it comes back with a sync. " +
        "Removing them asks each tool to take them off only what you can edit there; " +
        "links in data you received from others stay."

    enum class Choice { KEEP_LINKS, REMOVE_LINKS }

    data class Ask(
        /** References that are linked somewhere and leaving the collection. */
        val linked: List<ModuleHostCore.Ref>,
        /** Module names with record counts. */
        val linkers: List<Linker>,
    )

    data class Linker(val name: String, val records: Int)

    /**
     * Builds the question for the references in [leaving], or returns null when no link in
     * [rows] points at any of them. Linkers are grouped by module, count distinct records and
     * are sorted by name, case-insensitively first.
     */
    fun ask(
        leaving: Set<ModuleHostCore.Ref>,
        rows: List<ModuleLinkEntity>,
        nameOf: (String) -> String,
    ): Ask? {
        val touched = rows.filter { ModuleHostCore.Ref(it.kind, it.hostId) in leaving }
        /**
         * Null tells the caller no question is needed.
         */
        if (touched.isEmpty()) return null

        /**
         * Keeps the iteration order of leaving and drops references that no touched row points at,
         * so linked can be smaller than leaving.
         */
        val linked = leaving.filter { ref ->
            touched.any { it.kind == ref.kind && it.hostId == ref.id }
        }

        val byModule = touched.groupBy { it.moduleId }
        /**
         * Counts distinct recordIds, so one record linking to two leaving items counts once for
         * its module.
         */
        val linkers = byModule.map { (id, links) ->
            Linker(nameOf(id), links.map { it.recordId }.distinct().size)
        }.sortedWith(compareBy({ it.name.lowercase() }, { it.name }))

        return Ask(linked, linkers)
    }

    /**
     * The md5s of documents whose every instance is among [deleting]. Only these leave;
     * a duplicate elsewhere keeps the document.
     */
    fun documentsLeaving(
        deleting: Set<String>,
        rows: List<DocumentRow>,
    ): Set<String> =
        rows.groupBy { it.md5 }
            .filterValues { instances -> instances.all { it.id in deleting } }
            .keys

    fun linkers(linkers: List<Linker>): String = linkers.mapIndexed { i, l ->
        when (i) {
            // Only the first linker spells out the unit, e.g. "Recipes (2 records), Photos (1) and
            // Notes (3)", with no comma before "and".
            0 -> "${l.name} (${l.records} ${if (l.records == 1) "record" else "records"})"
            else -> "${l.name} (${l.records})"
        }
    }.let { parts ->
        when (parts.size) {
            0 -> ""
            1 -> parts[0]
            else -> parts.dropLast(1).joinToString(", ") + " and " + parts.last()
        }
    }

    /** "Chili is linked from Recipes (2 records) and Photos (1)." */
    fun sentence(title: String, ask: Ask): String =
        "$title is linked from ${linkers(ask.linkers)}."

    /** As [sentence], for a selection: counts the linked, not the selected. */
    fun bulkSentence(total: Int, noun: String, ask: Ask): String {
        // Counts linked references, not link rows.
        val n = ask.linked.size
        val head = when {
            // Singular wording only when exactly one item was selected and it is linked.
            n == total && total == 1 -> "The $noun is"
            // The plural is formed by appending "s" to noun.
            n == total -> "All $total ${noun}s are"
            else -> "$n of the $total ${noun}s ${if (n == 1) "is" else "are"}"
        }
        return "$head linked from ${linkers(ask.linkers)}."
    }
}
