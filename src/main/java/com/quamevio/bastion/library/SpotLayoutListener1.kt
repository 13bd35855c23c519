package com.quamevio.bastion.library

import androidx.compose.ui.text.TextLayoutResult
import com.quamevio.bastion.library.textsearch.MatchSpots

/** Records a text layout in [spots] under [index]. */
private class SpotLayoutListener1(
    private val spots: MatchSpots,
    private val index: Int,
) : (TextLayoutResult) -> Unit {
    override fun invoke(result: TextLayoutResult) {
        // Called on every layout, so the same index may be recorded repeatedly.
        spots.laidOut(index, result)
    }
}
