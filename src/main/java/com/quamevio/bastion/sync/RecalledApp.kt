package com.quamevio.bastion.sync

/**
 * An app on this device, with the build on hand for it, if any.
 */
data class RecalledApp(
    val packageName: String,
    val label: String,
    val update: SyncedApk? = null,
    val tracked: Boolean = false,
)
