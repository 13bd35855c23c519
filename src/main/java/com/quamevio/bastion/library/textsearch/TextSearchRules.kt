package com.quamevio.bastion.library.textsearch

import com.quamevio.bastion.library.pdfsearch.PdfSearchRules

/**
 * Pure, Android-free logic for in-book search – kept apart from the
 * panel so it is unit-testable without a device.
 *
 * Query rules are shared with [PdfSearchRules.normalizeQuery].
 */
object TextSearchRules {

    /**
     * Every occurrence, case-insensitive and non-overlapping, in reading order
     * (item index, then offset).
     */
    fun find(texts: List<String>, query: String): List<TextSearchMatch> {
        // The query is normalized again here, so callers may pass raw input.
        val q = PdfSearchRules.normalizeQuery(query) ?: return emptyList()
        return findPlain(texts, q)
    }

    /**
     * Pattern search over the book, matched per item and never across an item
     * boundary. Stops once 10000 matches have been collected.
     */
    fun find(texts: List<String>, pattern: com.google.re2j.Pattern): List<TextSearchMatch> {
        val out = mutableListOf<TextSearchMatch>()
        texts.forEachIndexed { item, text ->
            if (out.size >= com.quamevio.bastion.library.pdfsearch.SearchPattern.MAX_MATCHES) return@forEachIndexed
            val ends = com.quamevio.bastion.library.pdfsearch.SearchPattern.lineEnds(text)
            com.quamevio.bastion.library.pdfsearch.SearchPattern
                .find(pattern, ends, com.quamevio.bastion.library.pdfsearch.SearchPattern.MAX_MATCHES - out.size)
                .forEach { range ->
                    // end is exclusive: the highlighter paints [start, end).
                    out += TextSearchMatch(item, range.first, range.last + 1)
                }
        }
        return out
    }

    private fun findPlain(texts: List<String>, q: String): List<TextSearchMatch> {
        val out = mutableListOf<TextSearchMatch>()
        texts.forEachIndexed { item, text ->
            var from = 0
            // Stops once the rest of the text is shorter than the query.
            while (from <= text.length - q.length) {
                val hit = text.indexOf(q, from, ignoreCase = true)
                if (hit < 0) break
                out += TextSearchMatch(item, hit, hit + q.length)
                // Advancing past the whole hit keeps matches non-overlapping: "aa" in "aaaa" hits
                // at 0 and 2 only.
                from = hit + q.length
            }
        }
        return out
    }

    /**
     * Index of the first match in or after [fromItem] – where a search begins.
     * When there is none, falls back to the first match. Returns -1 for no matches.
     */
    fun firstAtOrAfter(matches: List<TextSearchMatch>, fromItem: Int): Int {
        if (matches.isEmpty()) return -1
        val index = matches.indexOfFirst { it.item >= fromItem }
        // With matches only in items 1 and 3 and fromItem 5, this returns 0.
        return if (index >= 0) index else 0
    }

    /** Whether any item carries searchable text. */
    fun hasText(texts: List<String>): Boolean = texts.any { it.isNotBlank() }

    /** Status-line text for the state; null when there is nothing to report. */
    fun statusLine(state: TextSearchState): String? = when {
        state.noText -> "This book has no searchable text"
        // An invalid pattern is reported even while running; other problems wait until the scan
        // ends.
        state.problem == com.quamevio.bastion.library.pdfsearch.SearchPattern.Problem.INVALID -> state.problem.line
        state.problem != null && !state.running -> state.problem.line
        // "No matches" appears only for a usable query after the scan has finished.
        PdfSearchRules.normalizeQuery(state.query) != null && !state.running && state.matches.isEmpty() -> "No matches"
        else -> null
    }
}
