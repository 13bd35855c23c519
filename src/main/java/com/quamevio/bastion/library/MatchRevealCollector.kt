/*
 * Adapts a flow of search matches to list movement: each collected match goes to the reveal
 * extension together with the shared layout spots.
 */
package com.quamevio.bastion.library

import androidx.compose.foundation.lazy.LazyListState
import com.quamevio.bastion.library.textsearch.MatchSpots
import com.quamevio.bastion.library.textsearch.TextSearchMatch
import com.quamevio.bastion.library.textsearch.reveal
import kotlinx.coroutines.flow.FlowCollector

/** Reveals each emitted match in the list using the recorded spots. */
internal class MatchRevealCollector(
    private val listState: LazyListState,
    private val spots: MatchSpots,
) : FlowCollector<TextSearchMatch> {
    /**
     * Emit suspends until reveal returns, so the next match is handled only after this one
     * finishes.
     */
    override suspend fun emit(value: TextSearchMatch) {
        listState.reveal(value, spots)
    }
}
