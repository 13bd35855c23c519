/*
 * Bundles pinned documents, locations and apps as lists, each empty by default.
 */
package com.quamevio.bastion.emergency

data class EmergencyPinsUi(
    val documents: List<PinnedDocUi> = emptyList(),
    val locations: List<PinnedLocationUi> = emptyList(),
    val apps: List<PinnedAppUi> = emptyList(),
)
