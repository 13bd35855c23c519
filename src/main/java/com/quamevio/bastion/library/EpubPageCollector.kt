package com.quamevio.bastion.library

import kotlinx.coroutines.flow.FlowCollector

/** Forwards each emitted index to [action]. */
internal class EpubPageCollector(private val action: (Int) -> Unit) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Runs action directly on the collecting coroutine, with no buffering or deduplication.
        action(value)
    }
}
