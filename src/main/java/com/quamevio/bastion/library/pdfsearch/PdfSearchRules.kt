package com.quamevio.bastion.library.pdfsearch

/**
 * The pure core of PDF search: no Android types, so every rule can be
 * checked in isolation.
 */
object PdfSearchRules {

    /** Quiet period after typing stops before a search starts (ms). */
    const val TYPING_PAUSE_MS: Long = 300

    /** Default number of pages [textSamplePages] probes. */
    const val NO_TEXT_PAGE_BUDGET = 20

    /**
     * Platform search is available from SDK 35, or from SDK 31 when the
     * S extension level is 13 or higher. A missing extension level counts
     * as 0.
     *
     * The caller samples the two facts, so this stays a pure capability
     * decision.
     */
    fun isSupported(sdkInt: Int, sExtensionVersion: Int?): Boolean =
        sdkInt >= 35 || (sdkInt >= 31 && (sExtensionVersion ?: 0) >= 13)

    /** The query as the engines see it, or null when there is nothing to
     * search (a blank box never scans). */
    fun normalizeQuery(raw: String): String? = raw.trim().ifEmpty { null }

    /**
     * Steps forward and wraps from the last match to the first. With no selection (-1) it starts
     * at the first match; with no matches it returns -1. Example: next(6, 7) = 0.
     */
    fun next(current: Int, count: Int): Int =
        when {
            count <= 0 -> -1
            current < 0 -> 0
            else -> (current + 1) % count
        }

    /**
     * Steps back and wraps to the last match. Adding count keeps the remainder non-negative, so
     * previous(0, 7) = 6. With no selection it starts at the last match.
     */
    fun previous(current: Int, count: Int): Int =
        when {
            count <= 0 -> -1
            current < 0 -> count - 1
            else -> (current - 1 + count) % count
        }

    /** "2 of 7" for a concrete position, null otherwise. */
    fun countLabel(current: Int, count: Int): String? =
        if (count > 0 && current >= 0) "${current + 1} of $count" else null

    /** The status line for [state], or null when there is nothing to report. */
    fun statusLine(state: PdfSearchState): String? {
        // Order is the priority. A failed engine or a book without text outranks everything, and
        // an invalid pattern shows even while a scan runs.
        if (state.failed) return "Search is not available for this book"
        if (state.noText) return "This book has no searchable text"
        if (state.problem == SearchPattern.Problem.INVALID) return state.problem.line
        if (state.running && state.pageCount > 0) {
            // searched + 1 is capped so a finished count never reads as "page 8 of 7".
            return "Searching page ${minOf(state.searched + 1, state.pageCount)} of ${state.pageCount}"
        }
        // Other pattern problems show only once no scan is running.
        state.problem?.let { return it.line }
        // Shown only after a scan has finished with a non-blank query and found nothing.
        if (normalizeQuery(state.query) != null &&
            !state.running && state.matches.isEmpty() && state.pageCount > 0
        ) return "No matches"
        return null
    }

    /**
     * Pages in scan order from [fromPage], wrapping around to the start.
     * Empty for an empty document, [fromPage] clipped into range.
     */
    fun scanOrder(fromPage: Int, pageCount: Int): List<Int> {
        if (pageCount <= 0) return emptyList()
        val from = fromPage.coerceIn(0, pageCount - 1)
        // Example: scanOrder(3, 5) = 3, 4, 0, 1, 2.
        return (from until pageCount) + (0 until from)
    }

    /**
     * The pages sampled to decide whether a book has a text layer:
     * [fromPage] first, then every other page when the book fits the
     * budget, otherwise evenly spaced samples across the whole book,
     * deduplicated. Empty for an empty document.
     */
    fun textSamplePages(
        fromPage: Int,
        pageCount: Int,
        budget: Int = NO_TEXT_PAGE_BUDGET,
    ): List<Int> {
        if (pageCount <= 0) return emptyList()
        val from = fromPage.coerceIn(0, pageCount - 1)
        if (pageCount <= budget) return listOf(from) + (0 until pageCount).filter { it != from }
        // At least two samples, so the divisor samples - 1 is never zero. Example: budget 20 and
        // 100 pages give 19 samples at 0, 6, 11, …, 99, so the first and last pages are always
        // probed.
        val samples = (budget - 1).coerceAtLeast(2)
        val spread = (0 until samples).map { i ->
            Math.round(i.toDouble() * (pageCount - 1) / (samples - 1)).toInt()
        }
        return (listOf(from) + spread).distinct()
    }

    /**
     * Splices a page's fresh matches into [matches], keeping ascending page
     * order and pointing [current] at the same match (or at the insertion
     * point when no match was selected yet). Returns the new list, the new
     * current, and whether current jumped to the insertion point.
     */
    fun insertPage(
        matches: List<PdfSearchMatch>,
        current: Int,
        page: Int,
        found: List<PdfSearchMatch>,
    ): Triple<List<PdfSearchMatch>, Int, Boolean> {
        if (found.isEmpty()) return Triple(matches, current, false)
        // The new matches go after every match on an earlier or the same page.
        val at = matches.indexOfFirst { it.page > page }.let { if (it < 0) matches.size else it }
        val spliced = ArrayList<PdfSearchMatch>(matches.size + found.size).apply {
            addAll(matches.subList(0, at))
            addAll(found)
            addAll(matches.subList(at, matches.size))
        }
        return when {
            // With nothing selected yet, the first new match becomes current.
            current < 0 -> Triple(spliced, at, true)
            // A selection at or after the insertion point shifts by the number inserted. Example:
            // current 4, at 2 and 3 found gives 7.
            current >= at -> Triple(spliced, current + found.size, false)
            else -> Triple(spliced, current, false)
        }
    }

    /**
     * Merges glyph rectangles into continuous bands: rectangles that
     * overlap vertically by at least half a line height (same line) and sit
     * within one line height of the previous one are joined.
     */
    fun mergeLines(rects: List<NormRect>): List<NormRect> {
        val out = ArrayList<NormRect>()
        for (r in rects) {
            val last = out.lastOrNull()
            if (last != null) {
                // Only the last band is compared, so rectangles must arrive in reading order to
                // merge.
                val overlap = minOf(last.bottom, r.bottom) - maxOf(last.top, r.top)
                val height = minOf(last.bottom - last.top, r.bottom - r.top)
                val gap = r.left - last.right
                // Zero-height rectangles never merge. The gap may be negative when rectangles
                // overlap horizontally.
                if (height > 0f && overlap >= height / 2f && gap <= height) {
                    out[out.lastIndex] = NormRect(
                        minOf(last.left, r.left), minOf(last.top, r.top),
                        maxOf(last.right, r.right), maxOf(last.bottom, r.bottom),
                    )
                    continue
                }
            }
            out.add(r)
        }
        return out
    }

    /**
     * Normalizes a rectangle to the renderer's top-left 0..1 space, clamped
     * to the page; both corner orders are tolerated. Null for an empty page
     * size or a degenerate rectangle.
     */
    fun normalize(
        left: Float, top: Float, right: Float, bottom: Float,
        pageWidth: Int, pageHeight: Int,
    ): NormRect? {
        if (pageWidth <= 0 || pageHeight <= 0) return null
        val l = (minOf(left, right) / pageWidth).coerceIn(0f, 1f)
        val r = (maxOf(left, right) / pageWidth).coerceIn(0f, 1f)
        val t = (minOf(top, bottom) / pageHeight).coerceIn(0f, 1f)
        val b = (maxOf(top, bottom) / pageHeight).coerceIn(0f, 1f)
        // Clamping can collapse a rectangle that lies wholly off the page to zero size, and that
        // gives null.
        return if (r > l && b > t) NormRect(l, t, r, b) else null
    }
}
