/*
 * Turns each emitted pin list into the set of refIds of pins whose kind is "LOCATION".
 */
package com.quamevio.bastion.maps

import com.quamevio.bastion.database.EmergencyPinEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WaypointIdsFlow(
    private val flow: Flow<List<EmergencyPinEntity>>,
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Duplicate refIds collapse into one entry, and a list with no such pins emits an empty
        // set.
        flow.collect(WaypointIdsCollector(collector))
    }
}
