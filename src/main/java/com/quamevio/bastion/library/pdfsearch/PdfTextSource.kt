package com.quamevio.bastion.library.pdfsearch

import com.google.re2j.Pattern
import java.io.Closeable

/**
 * A text engine over an open PDF: plain search per page, a text-layer
 * probe, and the page text. All positions come back as unit rectangles.
 */
interface PdfTextSource : Closeable {
    val pageCount: Int
    /**
     * Pages are indexed from 0, matching PdfSearchRules.scanOrder.
     */
    fun searchPage(page: Int, query: String): List<PdfSearchMatch>

    /** Pattern search over a compiled pattern on one page, at most
     * [limit] matches. Engines without pattern support return nothing. */
    fun searchPattern(
        page: Int,
        pattern: Pattern,
        limit: Int,
    ): List<PdfSearchMatch> = emptyList()

    /**
     * Probed on the pages from textSamplePages to decide whether a book has a text layer.
     */
    fun pageHasText(page: Int): Boolean

    /** The page's text. */
    fun pageText(page: Int): String
}
