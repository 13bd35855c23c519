/*
 * Adapts a plain callback into a flow collector, passing each emitted value straight through.
 */
package com.quamevio.bastion.library

import kotlinx.coroutines.flow.FlowCollector

internal class TextReaderPageCollector(private val callback: (Int) -> Unit) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        callback(value)
    }
}
