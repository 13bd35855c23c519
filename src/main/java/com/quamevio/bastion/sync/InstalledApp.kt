/*
 * Immutable value describing one installed package, its version and tracked flag.
 */
package com.quamevio.bastion.sync

data class InstalledApp(
    val packageName: String,
    val label: String,
    val versionCode: Long,
    val versionName: String?,
    val tracked: Boolean,
)
