/*
 * Collects search matches from a flow and, for each one, suspends while the reveal extension on
 * the list state scrolls to it using the recorded match spots.
 */
package com.quamevio.bastion.library

import androidx.compose.foundation.lazy.LazyListState
import com.quamevio.bastion.library.textsearch.MatchSpots
import com.quamevio.bastion.library.textsearch.TextSearchMatch
import com.quamevio.bastion.library.textsearch.reveal
import kotlinx.coroutines.flow.FlowCollector

/** Scrolls the list to reveal each emitted search match. */
internal class SpotRevealCollector(
    private val listState: LazyListState,
    private val spots: MatchSpots,
) : FlowCollector<TextSearchMatch> {
    override suspend fun emit(value: TextSearchMatch) = listState.reveal(value, spots)
}
