/*
 * Builds one row of a lazy help list. invoke looks up the item, the search matches stored under
 * its index, the controller's current match and the read-aloud mark, then passes them to HelpItem.
 * It also passes a callback that records the row's layout coordinates in spots under the same
 * index. Both State values are read inside the composable, so the row recomposes when the current
 * match or the mark changes.
 */
package com.quamevio.bastion.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.layout.LayoutCoordinates
import com.quamevio.bastion.library.textsearch.MatchSpots
import com.quamevio.bastion.library.textsearch.TextSearchController
import com.quamevio.bastion.library.textsearch.TextSearchMatch

/** One row of the help list: draws the item at index [i] with its search
 * matches and, when it is on this item, the read-aloud mark. */
private class HelpScreenItemContent(
    private val items: List<HelpPage.Item>,
    private val scale: Float,
    private val byItem: Map<Int, List<TextSearchMatch>>,
    private val onLink: (String) -> Unit,
    private val spots: MatchSpots,
    private val search: State<TextSearchController>,
    private val aloudMark: State<HelpPage.Mark?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        val sp = scale
        val list = byItem[i]
        val current = search.value.currentMatch
        // only the mark that lies on this item
        val aloud = aloudMark.value.let { if (it?.item == i) it else null }

        // Keying remember on spots and i keeps one lambda across recompositions, so HelpItem gets
        // the same callback until either key changes.
        val register = remember(spots, i) {
            { coordinates: LayoutCoordinates -> spots.place(i, coordinates) }
        }
        HelpItem(
            item,
            sp,
            list,
            current,
            aloud,
            onLink,
            register
        )
    }
}
