/*
 * Opens the menu for an app already on the device by writing an AppMenu into shared state.
 */
package com.quamevio.bastion.sync

import androidx.compose.runtime.MutableState

class InstalledAppMenuAction(
    private val app: InstalledApp,
    private val appMenu: MutableState<AppMenu?>,
) : () -> Unit {

    override fun invoke() {
        // Unlike the synced-APK menu, targetApk is always null here and installed is always true.
        appMenu.value = AppMenu(
            packageName = app.packageName,
            label = "${app.label} ${app.versionName ?: app.versionCode}",
            targetApk = null,
            installed = true,
        )
    }
}
