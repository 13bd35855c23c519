package com.quamevio.bastion.library.readium

import org.readium.r2.shared.publication.Locator

/** Forwards the search matches and the current index to [ReadiumBook.markMatches]. */
internal class MatchMarker(
    private val book: ReadiumBook,
) : (List<Locator>, Int) -> Unit {
    /**
     * Passes current through as given, with no range check against matches.
     */
    override fun invoke(matches: List<Locator>, current: Int) {
        book.markMatches(matches, current)
    }
}
