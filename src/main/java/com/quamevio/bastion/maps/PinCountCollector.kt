package com.quamevio.bastion.maps

import kotlinx.coroutines.flow.FlowCollector

/** Emits the number of entries in each list it receives. */
class PinCountCollector(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<List<Any?>> {
    override suspend fun emit(value: List<Any?>) {
        // An empty list emits 0, and null entries still count toward the size.
        downstream.emit(value.size)
    }
}
