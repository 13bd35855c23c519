package com.quamevio.bastion.library

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState

/**
 * Scroll the visible library list (grid or list, per [viewMode]) back to its very
 * first item.
 */
internal suspend fun scrollToTop(
    gridState: LazyGridState,
    listState: LazyListState,
    viewMode: MutableState<LibraryViewMode>,
) {
    // Any mode other than TILES scrolls the list state, so a new mode falls to the list.
    if (viewMode.value == LibraryViewMode.TILES) {
        gridState.animateScrollToItem(0)
    } else {
        listState.animateScrollToItem(0)
    }
}
