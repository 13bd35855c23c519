/*
 * Holds one pinned app's package name, label and installed flag, all required.
 */
package com.quamevio.bastion.emergency

data class PinnedAppUi(
    val packageName: String,
    val label: String,
    val installed: Boolean,
)
