/*
 * Wraps an Int flow so that each collection hands the downstream collector to IntMapCollector.
 */
package com.quamevio.bastion.maps

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class UnsafeTransformIntFlow(
    private val flow: Flow<Int>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        flow.collect(IntMapCollector(collector))
    }
}
