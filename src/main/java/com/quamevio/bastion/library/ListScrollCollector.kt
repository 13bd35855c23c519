package com.quamevio.bastion.library

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector

/** Scrolls the list to the emitted index, clamped to the item range. */
internal class ListScrollCollector(
    private val listState: LazyListState,
    private val items: List<EpubItem>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // An empty list clamps to 0; index 7 with 5 items scrolls to 4.
        listState.scrollToItem(value.coerceIn(0, (items.size - 1).coerceAtLeast(0)))
    }
}
