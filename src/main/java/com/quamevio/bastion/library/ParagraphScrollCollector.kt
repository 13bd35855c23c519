package com.quamevio.bastion.library

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector

/** Scrolls the list to the emitted paragraph index, clamped to the list bounds. */
internal class ParagraphScrollCollector(
    private val listState: LazyListState,
    private val paragraphs: List<String>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // An empty list gives range 0..0 rather than an error; with 5 paragraphs, 9 scrolls to 4.
        listState.scrollToItem(value.coerceIn(0, (paragraphs.size - 1).coerceAtLeast(0)))
    }
}
