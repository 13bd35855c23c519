package com.quamevio.bastion.library

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Scrolls the pager to each emitted page, clamped to the valid page range.
 */
internal class PdfPageScroller(
    private val pagerState: PagerState,
    private val pageCount: Int,
) : FlowCollector<Int> {
    /**
     * Page indices outside the pager's range are clamped rather than rejected.
     */
    override suspend fun emit(value: Int) {
        // With pageCount 0 the upper bound is raised to 0, so the range is 0..0 and coerceIn never
        // gets max below min. With 10 pages, 12 becomes 9 and -1 becomes 0.
        pagerState.scrollToPage(value.coerceIn(0, (pageCount - 1).coerceAtLeast(0)))
    }
}
