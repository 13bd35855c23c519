package com.quamevio.bastion.library

import com.quamevio.bastion.database.HighlightEntity
import com.quamevio.bastion.library.pdfsearch.NormRect
import com.quamevio.bastion.pdfium.PdfOutlineItem
import org.json.JSONObject

/**
 * Where a highlight lives (chapter · page · percent/page) and what the sidebar calls it.
 */
object HighlightWhere {
    /** Locator `locations` key for a page label. */
    const val PAGE_KEY = "bastionPage"

    /** Locator `locations` key marking a picture highlight. */
    const val PICTURE_KEY = "bastionPicture"

    /** A visible source's own page label, bracket-wrapped or not: `[pg. xiii]` → `xiii`. */
    private val PAGE_WRAPPED = Regex("""^\[?\s*(?:pg|page|p)(?:\.|\s)\s*(.+?)\s*]?$""", RegexOption.IGNORE_CASE)

    /**
     * The page label shown by [title]: a `pg.`/`page`/`p` prefix and wrapping brackets are dropped,
     * anything else comes back trimmed. Null for a missing or blank title.
     */
    fun pageLabel(title: String?): String? {
        val t = title?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val m = PAGE_WRAPPED.matchEntire(t)
        // A title with no page prefix, such as "xiii", falls through unchanged. "[pg. xiii]"
        // matches and yields "xiii".
        return m?.groupValues?.get(1)?.takeIf { it.isNotBlank() } ?: t
    }

    /** The outline chapter containing [page]: the last entry at or before it. Null when there is no outline or the page precedes the first entry. */
    fun pdfChapter(outline: List<PdfOutlineItem>, page: Int): String? {
        var best: PdfOutlineItem? = null
        for (item in outline) {
            val p = item.page ?: continue
            // Ties go to the later entry, so the last outline item on a page wins. best.page is
            // never null here, because only items with a page are kept.
            if (p <= page && (best == null || p >= best.page!!)) best = item
        }
        return best?.title?.trim()?.takeIf { it.isNotEmpty() }
    }

    /** `where` text for a PDF position: `Page 48  ·  Chapter 3`. */
    fun pdf(page: Int, outline: List<PdfOutlineItem>): String =
        listOfNotNull("Page ${page + 1}", pdfChapter(outline, page)).joinToString("  ·  ")

    /** `where` text for a book position: `Chapter 3  ·  Page 47  ·  12%`. */
    fun book(chapter: String?, page: String?, percent: Int?): String =
        listOfNotNull(
            chapter?.trim()?.takeIf { it.isNotEmpty() },
            page?.trim()?.takeIf { it.isNotEmpty() }?.let { "Page $it" },
            percent?.let { "$it%" },
        ).joinToString("  ·  ")

    /**
     * A non-empty string from a locator's `locations` map, or null when the row is not a locator,
     * the key is missing or the JSON does not parse.
     */
    fun placeValue(row: HighlightEntity, key: String): String? {
        if (row.kind != "LOCATOR") return null
        val raw = row.locatorJson ?: return null
        // Malformed JSON becomes null here. A missing key gives an empty string from optString,
        // which the next check treats as absent.
        val v = runCatching { JSONObject(raw).optJSONObject("locations")?.optString(key) }
            .getOrNull()
        return if (v.isNullOrEmpty()) null else v
    }

    /** Whether this highlight is a picture highlight (see [PICTURE_KEY]). */
    fun isPicture(row: HighlightEntity): Boolean = placeValue(row, PICTURE_KEY) != null

    /** What the sidebar calls this highlight: an area, a picture, or the quoted snippet. */
    fun what(row: HighlightEntity): String =
        if (row.kind == "REGION") "Area on page ${row.itemIndex + 1}"
        else if (isPicture(row)) "Picture"
        else "“${row.snippet}”"

    /**
     * The PDF highlight painted under a point, if any, in page fractions.
     *
     * PRECEDENCE: a text passage (PDF_TEXT) beats an area (REGION) at the same point; among hits of
     * the same kind the smallest total area wins.
     */
    fun pdfAt(rows: List<HighlightEntity>, page: Int, x: Float, y: Float): HighlightEntity? {
        var best: HighlightEntity? = null
        var bestArea = Float.MAX_VALUE
        var bestIsText = false
        for (h in rows) {
            if (h.itemIndex != page) continue
            val rects = when (h.kind) {
                "PDF_TEXT" -> pdfTextRects(h.locatorJson)
                "REGION" -> {
                    val l = h.rectLeft ?: continue
                    val top = h.rectTop ?: continue
                    // A missing width or height makes a zero-size rect, so only the touch slack
                    // can hit it.
                    listOf(NormRect(l, top, l + (h.rectWidth ?: 0f), top + (h.rectHeight ?: 0f)))
                }
                else -> continue
            }
            val isText = h.kind == "PDF_TEXT"
            // A little slack on every side: glyph rects are tight, the finger is not.
            if (rects.any {
                    // The slack is 0.004 of the page size on each side, which is 4 px on a 1000
                    // px-wide page.
                    x >= it.left - 0.004f && x <= it.right + 0.004f &&
                        y >= it.top - 0.004f && y <= it.bottom + 0.004f
                }
            ) {
                // The area is summed over every line rect of a passage. sumOf has no Float
                // overload, hence the round trip through Double.
                val area = rects.sumOf { ((it.right - it.left) * (it.bottom - it.top)).toDouble() }.toFloat()
                // Text replaces an area whatever its size, and an area never replaces text. On
                // equal areas the earlier row stays.
                if (best == null || (isText && !bestIsText) || (isText == bestIsText && area < bestArea)) {
                    best = h; bestArea = area; bestIsText = isText
                }
            }
        }
        return best
    }

    /** Sidebar title: the position, and the note when there is one. */
    fun title(where: String, row: HighlightEntity): String =
        listOf(where, row.note.trim()).filter { it.isNotEmpty() }.joinToString(" — ")
}
