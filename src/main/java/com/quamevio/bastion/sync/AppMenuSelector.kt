package com.quamevio.bastion.sync

import androidx.compose.runtime.MutableState

private class AppMenuSelector(private val appMenu: MutableState<AppMenu?>) : (SyncedApk) -> Unit {
    override fun invoke(apk: SyncedApk) {
        // Label falls back to versionCode, e.g. "Maps 42"; only INSTALLED status sets
        // installed.
        appMenu.value = AppMenu(
            packageName = apk.packageName,
            label = "${apk.label} ${apk.versionName ?: apk.versionCode}",
            targetApk = apk,
            installed = apk.status == SyncedApk.Status.INSTALLED,
        )
    }
}
