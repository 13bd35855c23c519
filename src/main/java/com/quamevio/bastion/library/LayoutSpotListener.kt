package com.quamevio.bastion.library

import androidx.compose.ui.text.TextLayoutResult
import com.quamevio.bastion.library.textsearch.MatchSpots

/** Passes a paragraph's text layout to the match spots once it is laid out. */
internal class LayoutSpotListener(
    private val spots: MatchSpots,
    private val index: Int,
) : (TextLayoutResult) -> Unit {
    override fun invoke(it: TextLayoutResult) {
        // Runs whenever this paragraph is laid out again, for example after a font size change.
        spots.laidOut(index, it)
    }
}
