package com.quamevio.bastion.sync

/**
 * One row in the app launcher: a package and its title, the synced APK for it if there
 * is one, and whether the package is installed on this device.
 */
class AppMenu(
    val packageName: String,
    val label: String,
    /** Null when no synced APK is available for this package. */
    val targetApk: SyncedApk?,
    val installed: Boolean,
)
