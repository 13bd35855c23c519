/*
 * Turns a tapped synced APK into an AppMenu and writes it into the shared appMenu state, replacing
 * any menu already open.
 */
package com.quamevio.bastion.sync

import androidx.compose.runtime.MutableState

class SyncedApkMenuHandler(
    private val appMenu: MutableState<AppMenu?>,
) : (SyncedApk) -> Unit {

    override fun invoke(app: SyncedApk) {
        appMenu.value = AppMenu(
            packageName = app.packageName,
            label = "${app.label} ${app.versionName ?: app.versionCode}",
            targetApk = app,
            installed = app.status == SyncedApk.Status.INSTALLED,
        )
    }
}
