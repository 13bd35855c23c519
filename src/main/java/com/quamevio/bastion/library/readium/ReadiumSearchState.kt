package com.quamevio.bastion.library.readium

import com.quamevio.bastion.library.pdfsearch.PdfSearchRules
import com.quamevio.bastion.library.pdfsearch.SearchPattern
import org.readium.r2.shared.publication.Locator

/**
 * The whole publication's matches, held as one set.
 */
data class ReadiumSearchState(
    val open: Boolean = false,
    val query: String = "",
    val matches: List<Locator> = emptyList(),
    val current: Int = -1,
    val running: Boolean = false,
    val pattern: Boolean = false,
    val problem: SearchPattern.Problem? = null,
) {
    /** Status line for the search bar, or null when there is nothing to say. */
    val status: String?
        get() = when {
            // A blank query shows no status, even when a problem is set.
            PdfSearchRules.normalizeQuery(query) == null -> null
            // An invalid pattern is reported before anything else.
            problem == SearchPattern.Problem.INVALID -> problem.line
            running -> "Searching…"
            // A cap is shown only once the search has finished, after "Searching…".
            problem != null -> problem.line
            matches.isEmpty() -> "No matches"
            else -> null
        }
}
