/*
 * Computes which loadout entries are shown: it keeps those matching the category filter, drops
 * entries tagged for a different active AOR, then orders the rest by sortOrder.
 */
package com.quamevio.bastion.tools

import com.quamevio.bastion.core.profile.AOR
import com.quamevio.bastion.tools.model.ToolEntry
import com.quamevio.bastion.tools.model.ToolLoadout

internal fun visibleEntries(
    loadout: ToolLoadout?,
    filter: ToolsViewModel.CategoryFilter,
    activeAor: AOR?,
    pinned: Set<String>,
): List<ToolEntry> {
    // A null loadout yields an empty list.
    val all = loadout?.appEntries.orEmpty()
    return all
        .filter { entry ->
            when (filter) {
                ToolsViewModel.CategoryFilter.All -> true
                // Only an entry's primary category counts here.
                ToolsViewModel.CategoryFilter.Uncategorized -> entry.primary == null
                ToolsViewModel.CategoryFilter.Pinned -> entry.packageName in pinned
                is ToolsViewModel.CategoryFilter.Of ->
                    entry.primary?.id == filter.id || entry.secondaries.any { it.id == filter.id }
            }
        }
        .filter { entry ->
            // AOR-tagged apps are hidden while a different AOR is active.
            val tag = entry.aorTag
            // An untagged entry, or no active AOR, lets the entry through; otherwise the tag must
            // equal the AOR's name.
            tag == null || activeAor == null || tag == activeAor.name
        }
        .sortedBy { it.sortOrder }
}
