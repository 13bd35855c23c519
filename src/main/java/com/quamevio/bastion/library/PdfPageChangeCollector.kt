package com.quamevio.bastion.library

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards each emitted page index to [onPageChanged].
 */
internal class PdfPageChangeCollector(
    private val onPageChanged: (Int) -> Unit,
) : FlowCollector<Int> {
    /**
     * Runs the callback once per page index; it never suspends.
     */
    override suspend fun emit(value: Int) = onPageChanged(value)
}
