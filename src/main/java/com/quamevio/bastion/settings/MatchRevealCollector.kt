/*
 * Collects search matches from a flow. For each match, it scrolls the list to that match and then
 * tells the read-aloud narrator about the jump.
 */
package com.quamevio.bastion.settings

import androidx.compose.foundation.lazy.LazyListState

import com.quamevio.bastion.library.readium.ReadAloud
import com.quamevio.bastion.library.textsearch.MatchSpots
import com.quamevio.bastion.library.textsearch.TextSearchMatch
import com.quamevio.bastion.library.textsearch.reveal

import kotlinx.coroutines.flow.FlowCollector

/** On each match, bring it into view, then let the narrator follow the jump. */
internal class MatchRevealCollector(
    private val listState: LazyListState,
    private val spots: MatchSpots,
    private val aloud: ReadAloud,
) : FlowCollector<TextSearchMatch> {
    override suspend fun emit(value: TextSearchMatch) {
        listState.reveal(value, spots)
        // Called only after the suspending reveal call returns.
        aloud.followJump()
    }
}
