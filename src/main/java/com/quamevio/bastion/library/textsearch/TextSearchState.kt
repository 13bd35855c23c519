package com.quamevio.bastion.library.textsearch

/** Everything the search panel needs to draw itself. */
data class TextSearchState(
    val open: Boolean = false,
    val query: String = "",
    val matches: List<TextSearchMatch> = emptyList(),
    val current: Int = -1,
    val running: Boolean = false,
    val noText: Boolean = false,
    /** Pattern mode: [query] is a pattern, not literal text. */
    val pattern: Boolean = false,
    /** Set when the pattern does not compile or yields too many matches. */
    val problem: com.quamevio.bastion.library.pdfsearch.SearchPattern.Problem? = null,
) {
    /**
     * Null while current is -1 or past the end of matches.
     */
    val currentMatch: TextSearchMatch? get() = matches.getOrNull(current)
}
