/*
 * Flips an app's membership in a loadout by adding or removing it by package name.
 */
package com.quamevio.bastion.tools

import com.quamevio.bastion.tools.model.AppInfo
import com.quamevio.bastion.tools.model.ToolLoadout

internal suspend fun ToolsViewModel.toggleAppInLoadout(
    loadout: ToolLoadout,
    app: AppInfo,
) {
    // Membership is judged from the passed loadout, not fresh repository state.
    if (loadout.appEntries.any { it.packageName == app.packageName }) {
        repository.removeApp(loadout.id, app.packageName)
    } else {
        repository.addApp(loadout.id, app.packageName)
    }
}
