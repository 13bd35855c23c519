/*
 * Implements the view model's View over a lazy list. It reports the first visible item, tests
 * whether a search mark's line sits in the usable viewport, and scrolls a mark into view by
 * handing reveal a TextSearchMatch. Line positions come from MatchSpots.
 */
package com.quamevio.bastion.settings

import androidx.compose.foundation.lazy.LazyListState

import com.quamevio.bastion.library.textsearch.MatchSpots
import com.quamevio.bastion.library.textsearch.TextSearchMatch
import com.quamevio.bastion.library.textsearch.reveal

/** The help page's list as the view model sees it: what is on screen, and scrolling a mark into view. */
internal class ListViewport(
    private val listState: LazyListState,
    private val spots: MatchSpots,
    private val barRoom: Float,
) : HelpViewModel.View {

    override fun firstVisible() = listState.firstVisibleItemIndex

    /** Whether the mark's line lies within the viewport, above the room kept for the bar. A mark whose item isn't laid out isn't shown; an unknown line position counts as the item's top. */
    override fun shows(mark: HelpPage.Mark): Boolean {
        val info = listState.layoutInfo
        val slot = info.visibleItemsInfo.firstOrNull { it.index == mark.item } ?: return false
        val lineTop = spots.lineTop(TextSearchMatch(mark.item, mark.start, mark.end)) ?: 0f
        // For example, an item offset of 300 and a line top of 40 give 340, which counts as shown
        // when the viewport start ≤ 340 < the viewport end minus barRoom.
        val top = slot.offset + lineTop
        return top >= info.viewportStartOffset && top < info.viewportEndOffset - barRoom
    }

    override suspend fun bringTo(mark: HelpPage.Mark) =
        listState.reveal(TextSearchMatch(mark.item, mark.start, mark.end), spots)
}
