/*
 * Turns a profile's emergency pins into a set of pinned package names.
 */
package com.quamevio.bastion.tools

import kotlinx.coroutines.flow.map

internal fun ToolsViewModel.pinnedPackagesFor(profileId: String) =
    emergencyPins.observeForProfile(profileId)
        .map { pins -> pins.map { it.packageName }.toSet() }
