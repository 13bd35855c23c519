package com.quamevio.bastion.library

import com.quamevio.bastion.pdfium.PdfLink

/**
 * Which link a tap lands on — pure, so link hit-testing can be checked without a Pdfium
 * handle.
 */
object PdfLinkRules {

    /**
     * Slack around every link rectangle, in page fractions, so a touch just beside a
     * tight box still hits it.
     */
    const val SLACK = 0.012f

    /** Two link rectangles (page fractions) share interior area. */
    fun overlaps(a: PdfLink, b: PdfLink): Boolean =
        a.left < b.right && b.left < a.right && a.top < b.bottom && b.top < a.bottom

    /**
     * The link under (x, y), all page fractions. With [SLACK] rim, so a touch just off a
     * tight rectangle still hits it; among several (nested boxes) the smallest wins, so a
     * link inside a box beats the box around it. Null where no link is.
     *
     * Only navigating links qualify: a page or web destination. Anything else is skipped.
     */
    fun hit(links: List<PdfLink>, x: Float, y: Float): PdfLink? =
        links
            .filter { it.page != null || it.uri != null }
            .filter {
                // Edges count as inside and are widened by SLACK on all four sides. A link
                // spanning 0.40 to 0.50 across takes touches from 0.388 to 0.512. Equal areas keep
                // list order.
                x >= it.left - SLACK && x <= it.right + SLACK &&
                    y >= it.top - SLACK && y <= it.bottom + SLACK
            }
            .minByOrNull { (it.right - it.left) * (it.bottom - it.top) }
}
