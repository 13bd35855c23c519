/*
 * Holds a pinned location's refId, title, subtitle and LocKind, all required.
 */
package com.quamevio.bastion.emergency

data class PinnedLocationUi(
    val refId: String,
    val title: String,
    val subtitle: String,
    val kind: LocKind,
)
