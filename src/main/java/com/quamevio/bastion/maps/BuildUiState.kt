/*
 * Builds the map screen's UI state by filtering waypoints against the controls, while carrying
 * over the query, AOR flag and format and counting all waypoints.
 */
package com.quamevio.bastion.maps

import com.quamevio.bastion.database.WaypointEntity

internal suspend fun buildUiState(
    waypoints: List<WaypointEntity>,
    controls: MapsViewModel.Controls,
): MapsViewModel.UiState = MapsViewModel.UiState(
    visibleWaypoints = waypoints.asSequence().filter { w ->
        if (controls.aorOnly && controls.activeAor != null && w.aorTag != controls.activeAor) false
        else if (controls.query.isNotBlank()) {
            // The AOR check runs first, and only when aorOnly is set and activeAor is non-null; a
            // blank query then keeps every remaining waypoint.
            w.title.contains(controls.query, ignoreCase = true) ||
                w.mgrs.contains(controls.query, ignoreCase = true) ||
                w.notes.contains(controls.query, ignoreCase = true)
        } else true
    }.toList(),
    totalWaypoints = waypoints.size,
    query = controls.query,
    aorOnly = controls.aorOnly,
    activeFormat = controls.format,
)
