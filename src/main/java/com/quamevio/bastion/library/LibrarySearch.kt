package com.quamevio.bastion.library

/**
 * The pure core of Library search: what gets matched, where the query is found,
 * and what the result row shows. No Android, no Compose, no Room.
 */
object LibrarySearch {

    /**
     * What a search looks at — titles, contents, or both. Persisted as its [name];
     * [parse] maps anything it does not recognize to [BOTH].
     */
    enum class Scope(
        val titles: Boolean,
        val contents: Boolean
    ) {
        BOTH(titles = true, contents = true),
        TITLES(titles = true, contents = false),
        CONTENTS(titles = false, contents = true);

        companion object {
            /**
             * Both false maps to TITLES, and toggle never produces that combination.
             */
            fun of(titles: Boolean, contents: Boolean): Scope = when {
                titles && contents -> BOTH
                contents -> CONTENTS
                else -> TITLES
            }

            /**
             * A null or unrecognized stored name falls back to BOTH, so stale persisted values
             * still load.
             */
            fun parse(name: String?): Scope = entries.firstOrNull { it.name == name } ?: BOTH
        }
    }

    /** Flips titles (when [titles]) or contents; turning off the last active one leaves [scope] unchanged. */
    fun toggle(scope: Scope, titles: Boolean): Scope {
        val nextTitles = if (titles) !scope.titles else scope.titles
        val nextContents = if (titles) scope.contents else !scope.contents
        // Example: toggling titles on TITLES would leave neither active, so TITLES comes back
        // unchanged.
        return if (!nextTitles && !nextContents) scope else Scope.of(nextTitles, nextContents)
    }

    /** Key under which the search [Scope] is persisted. */
    const val KEY_SCOPE = "lib_search_scope"

    // Snippets mark matched words with these characters; [segments] splits on them.
    const val MARK_OPEN = "\u0002"
    const val MARK_CLOSE = "\u0003"
    const val ELLIPSIS = "…"

    /**
     * The full-text MATCH expression for [query] under [scope] — or null when contents are
     * out of scope or no word remains. Each word becomes a prefix term (`web*`); when titles
     * are out of scope, terms are restricted to the `content` column (`content:web*`).
     * Words are alphanumeric-filtered first, which is also the SQL-injection story: nothing
     * here reaches the MATCH expression that is not `[letter/digit]+`.
     */
    fun matchExpression(query: String, scope: Scope): String? {
        // Title-only search needs no full-text expression.
        if (!scope.contents) return null
        val terms = query
            .split(Regex("\\s+"))
            .map { it.filter(Char::isLetterOrDigit) }
            .filter { it.isNotEmpty() }
        if (terms.isEmpty()) return null
        // Example: "web-dev  2" under CONTENTS gives "content:webdev* content:2*". Empty pieces
        // from leading whitespace were dropped above.
        return terms.joinToString(" ") { term ->
            val column = if (scope.titles) "" else "content:"
            "$column$term*"
        }
    }

    /**
     * Why a doc appears under the current query. A title match wins over a content match;
     * a content match carries the given [extract]. Null for a blank query or no match.
     */
    fun why(title: String, query: String, scope: Scope, extract: String?): Match? {
        val q = query.trim()
        if (q.isEmpty()) return null
        // The whole trimmed query must appear in the title as one case-insensitive substring, not
        // word by word.
        if (scope.titles && title.contains(q, ignoreCase = true)) return Match(true)
        // Any non-null extract counts as a content match. The extract itself is not checked
        // against q.
        if (scope.contents && extract != null) return Match(false, extract)
        return null
    }

    data class Match(val inTitle: Boolean, val extract: String? = null)

    /** The string a content-matched row leaves the Library carrying — null for title matches. */
    fun findOnOpen(match: Match?, query: String): String? {
        val q = query.trim()
        return if (match != null && !match.inTitle && q.isNotEmpty()) q else null
    }

    /**
     * Split a snippet — which arrives with its matched words wrapped in the
     * [MARK_OPEN]/[MARK_CLOSE] characters and with real newlines — into highlight segments.
     */
    fun segments(extract: String): List<Segment> {
        // Example: "a", MARK_OPEN, "b", MARK_CLOSE, " c" gives ("a", false), ("b", true), (" c",
        // false).
        val out = ArrayList<Segment>()
        // Newlines and runs of whitespace collapse to single spaces before splitting.
        var rest = extract.replace(Regex("\\s+"), " ").trim()
        while (rest.isNotEmpty()) {
            val open = rest.indexOf(MARK_OPEN)
            if (open < 0) {
                out.add(Segment(rest, false))
                break
            }
            if (open > 0) out.add(Segment(rest.substring(0, open), false))
            val close = rest.indexOf(MARK_CLOSE, open + 1)
            // An unclosed MARK_OPEN marks everything after it through the end.
            val end = if (close < 0) rest.length else close
            out.add(Segment(rest.substring(open + 1, end), true))
            rest = if (close < 0) "" else rest.substring(close + 1)
        }
        // This drops empty pieces, such as an empty marked pair or a marker at the start.
        return out.filter { it.text.isNotEmpty() }
    }

    data class Segment(val text: String, val marked: Boolean)
}
