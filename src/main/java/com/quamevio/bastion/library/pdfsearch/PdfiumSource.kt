/*
 * Adapts an open pdfium document to the text-source interface. Both searches take per-match quads
 * of unit coordinates, pass them through normalize and mergeLines, and drop matches left with no
 * rectangle.
 */
package com.quamevio.bastion.library.pdfsearch

import com.google.re2j.Pattern
import com.quamevio.bastion.pdfium.PdfiumDocument

/** The bundled engine: rectangles already come in unit space, so they are
 * only clamped and merged per line. */
internal class PdfiumSource(private val doc: PdfiumDocument) : PdfTextSource {
    override val pageCount: Int = doc.pageCount

    /**
     * A page size of 1 makes normalize only reorder corners and clamp, so a quad 0.2, 0.5, 0.1,
     * 0.4 becomes 0.1, 0.4, 0.2, 0.5.
     */
    override fun searchPage(page: Int, query: String): List<PdfSearchMatch> =
        doc.search(page, query).mapIndexedNotNull { _, quads ->
            PdfSearchMatch(
                page,
                PdfSearchRules.mergeLines(quads.mapNotNull { q ->
                    PdfSearchRules.normalize(q[0], q[1], q[2], q[3], 1, 1)
                }),
            ).takeIf { it.rects.isNotEmpty() }
        }

    override fun searchPattern(
        page: Int,
        pattern: Pattern,
        limit: Int,
    ): List<PdfSearchMatch> {
        // The pattern runs on the page text after lineEnds and yields at most limit ranges, which
        // the document then turns into boxes.
        val ranges = SearchPattern.find(
            pattern,
            SearchPattern.lineEnds(doc.text(page)),
            limit,
        )
        return doc.rangesBoxes(page, ranges).mapNotNull { quads ->
            PdfSearchMatch(
                page,
                PdfSearchRules.mergeLines(
                    quads.mapNotNull { q ->
                        PdfSearchRules.normalize(q[0], q[1], q[2], q[3], 1, 1)
                    },
                ),
            ).takeIf { it.rects.isNotEmpty() }
        }
    }

    override fun pageHasText(page: Int): Boolean = doc.text(page).isNotBlank()

    /**
     * Windows line breaks collapse, so "a\r\nb" comes back as "a\nb".
     */
    override fun pageText(page: Int): String = doc.text(page).replace("\r\n", "\n")

    override fun close() = doc.close()
}
