/*
 * Text layout callback bound to one list item index, passing every layout result to the shared
 * match spots for that index.
 */
package com.quamevio.bastion.library

import androidx.compose.ui.text.TextLayoutResult
import com.quamevio.bastion.library.textsearch.MatchSpots

/** See [SpotLayoutListener1]. */
private class SpotLayoutListener2(
    private val spots: MatchSpots,
    private val index: Int,
) : (TextLayoutResult) -> Unit {
    override fun invoke(result: TextLayoutResult) {
        spots.laidOut(index, result)
    }
}
