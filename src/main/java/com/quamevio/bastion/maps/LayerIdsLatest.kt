/*
 * Feeds the profile's observed emergency pins into LayerIdsFlow as a set-of-ids flow.
 */
package com.quamevio.bastion.maps

import kotlinx.coroutines.flow.Flow

fun layerIdsLatest(model: com.quamevio.bastion.maps.MapsViewModel, profile: String): Flow<Set<String>> =
    LayerIdsFlow(model.emergencyPins.observeForProfile(profile))
