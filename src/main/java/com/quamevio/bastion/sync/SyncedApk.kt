package com.quamevio.bastion.sync

import java.io.File

/**
 * One APK offered for sync. [installedVersionCode] is the version already
 * installed under the same package, or null when none is installed.
 */
data class SyncedApk(
    val file: File,

    val packageName: String,
    val label: String,
    val versionName: String?,
    val versionCode: Long,
    val installedVersionCode: Long?,

    val tracked: Boolean = false,
    // Null when unknown.
    val hasLauncher: Boolean? = null
) {
    /** The APK's version compared against the installed one. */
    val status: Status = when {
        // With nothing installed the status is always INSTALL, whatever versionCode is.
        installedVersionCode == null -> Status.INSTALL
        versionCode > installedVersionCode -> Status.UPDATE
        versionCode < installedVersionCode -> Status.OLDER
        else -> Status.INSTALLED
    }

    /**
     * Status is computed once at construction; copy() runs the constructor again, so a changed
     * version code gets a fresh status.
     */
    enum class Status { INSTALL, UPDATE, INSTALLED, OLDER }
}
