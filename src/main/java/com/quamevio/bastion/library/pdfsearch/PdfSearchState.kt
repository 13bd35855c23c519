package com.quamevio.bastion.library.pdfsearch

data class PdfSearchState(
    val open: Boolean = false,
    val query: String = "",
    val matches: List<PdfSearchMatch> = emptyList(),
    val current: Int = -1,
    val running: Boolean = false,
    val searched: Int = 0,
    val pageCount: Int = 0,
    val noText: Boolean = false,
    val failed: Boolean = false,
    /** A pattern query is active. */
    val pattern: Boolean = false,
    /** The current pattern-mode diagnostic, null for a matchable query. */
    val problem: SearchPattern.Problem? = null,
) {
    /**
     * Null while nothing is selected (-1) or when current is past the end of matches.
     */
    val currentMatch: PdfSearchMatch? get() = matches.getOrNull(current)
}
