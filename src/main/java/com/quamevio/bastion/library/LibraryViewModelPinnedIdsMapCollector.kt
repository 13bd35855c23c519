/*
 * Reduces each pin list to the ids that its document pins reference.
 */
package com.quamevio.bastion.library

import com.quamevio.bastion.database.EmergencyPinEntity
import kotlinx.coroutines.flow.FlowCollector

class LibraryViewModelPinnedIdsMapCollector(private val downstream: FlowCollector<Set<String>>) : FlowCollector<List<EmergencyPinEntity>> {
    /**
     * Duplicate ids collapse into one, and a list without document pins emits an empty set.
     */
    override suspend fun emit(value: List<EmergencyPinEntity>) { downstream.emit(value.filter { it.kind == "DOCUMENT" }.map { it.refId }.toSet()) }
}
