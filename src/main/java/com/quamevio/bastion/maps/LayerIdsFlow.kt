/*
 * Adapts a stream of emergency pin lists into a stream of string sets, with no work done until
 * collected.
 */
package com.quamevio.bastion.maps

import com.quamevio.bastion.database.EmergencyPinEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LayerIdsFlow(
    private val flow: Flow<List<EmergencyPinEntity>>,
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Each collect starts its own upstream collection, with a new LayerIdsCollector wrapped
        // around the caller's collector.
        flow.collect(LayerIdsCollector(collector))
    }
}
