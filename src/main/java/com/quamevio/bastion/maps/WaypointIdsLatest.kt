/*
 * Feeds the profile's observed emergency pins into WaypointIdsFlow, yielding sets of waypoint
 * refIds.
 */
package com.quamevio.bastion.maps

import kotlinx.coroutines.flow.Flow

fun waypointIdsLatest(model: com.quamevio.bastion.maps.MapsViewModel, profile: String): Flow<Set<String>> =
    WaypointIdsFlow(model.emergencyPins.observeForProfile(profile))
