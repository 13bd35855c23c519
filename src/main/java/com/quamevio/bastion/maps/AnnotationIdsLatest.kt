/*
 * Builds a set-of-ids flow by wrapping the profile's observed emergency pins in AnnotationIdsFlow.
 */
package com.quamevio.bastion.maps

import kotlinx.coroutines.flow.Flow

fun annotationIdsLatest(model: com.quamevio.bastion.maps.MapsViewModel, profile: String): Flow<Set<String>> =
    AnnotationIdsFlow(model.emergencyPins.observeForProfile(profile))
