/*
 * Turns each emitted list of pins into the set of ids referenced by its document pins, lazily per
 * collection.
 */
package com.quamevio.bastion.library

import com.quamevio.bastion.database.EmergencyPinEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** The ids of the document pins in each list. */
internal fun Flow<List<EmergencyPinEntity>>.pinnedIdsMap(): Flow<Set<String>> = LibraryViewModelPinnedIdsMap(this)

class LibraryViewModelPinnedIdsMap(private val upstream: Flow<List<EmergencyPinEntity>>) : Flow<Set<String>> {
    // Each collection starts a fresh upstream collection, wrapped in the filtering collector.
    override suspend fun collect(collector: FlowCollector<Set<String>>) { upstream.collect(LibraryViewModelPinnedIdsMapCollector(collector)) }
}
