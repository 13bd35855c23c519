/*
 * Hands one find-in-book match to the model's matchJumpEvents through a suspending send call.
 */
package com.quamevio.bastion.library

import com.quamevio.bastion.library.textsearch.TextSearchMatch

/** Sends a find-in-book match to [DocumentReaderViewModel.matchJumpEvents]. */
class DocumentReaderViewModelTextSearchJump(
    private val model: DocumentReaderViewModel,
    private val match: TextSearchMatch,
) {
    suspend operator fun invoke() {
        model.matchJumpEvents.send(match)
    }
}
