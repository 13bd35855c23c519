/*
 * Removes a loadout's selected app entries, matched by entry id, then leaves selection mode.
 */
package com.quamevio.bastion.tools

import com.quamevio.bastion.tools.model.ToolLoadout

internal suspend fun ToolsViewModel.removeSelectedAppsFromLoadout(
    loadout: ToolLoadout,
    ids: Set<String>,
) {
    // Ids with no matching entry are ignored; each match is removed by package name.
    loadout.appEntries
        .filter { it.id in ids }
        .forEach { entry -> repository.removeApp(loadout.id, entry.packageName) }
    exitSelection()
}
