/*
 * Serves as a text composable's layout callback, handing each new layout of one list item to
 * MatchSpots under that item's index.
 */
package com.quamevio.bastion.settings

import androidx.compose.ui.text.TextLayoutResult

import com.quamevio.bastion.library.textsearch.MatchSpots

/** Records the text layout of item [index], so the search knows where its lines are. */
internal class LaidOutReporter(private val spots: MatchSpots, private val index: Int) : (TextLayoutResult) -> Unit {
    override fun invoke(it: TextLayoutResult) = spots.laidOut(index, it)
}
