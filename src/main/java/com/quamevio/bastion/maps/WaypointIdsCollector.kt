package com.quamevio.bastion.maps

import com.quamevio.bastion.database.EmergencyPinEntity

import kotlinx.coroutines.flow.FlowCollector

class WaypointIdsCollector(
    private val downstream: FlowCollector<Set<String>>,
) : FlowCollector<List<EmergencyPinEntity>> {
    override suspend fun emit(value: List<EmergencyPinEntity>) {
        // Waypoint pins are the ones of kind "LOCATION"; emit their referenced ids.
        val waypoints = value.filter { it.kind == "LOCATION" }
        // Duplicate refIds collapse into one entry. A list with no LOCATION pins still emits an
        // empty set.
        val ids = waypoints.map { it.refId }.toSet()
        downstream.emit(ids)
    }
}
