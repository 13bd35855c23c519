package com.quamevio.bastion.library

import kotlin.math.max
import kotlin.math.min

/**
 * A text selection on one page: anchor ([from]) and focus ([to]) word indices, in
 * either order.
 */
data class PdfSelection(val page: Int, val words: List<PdfReadingOrder.Word>, val from: Int, val to: Int) {
    /**
     * first and last give page order whichever way the drag ran. chosen needs that, since subList
     * requires first ≤ last + 1.
     */
    val first: Int get() = min(from, to)
    val last: Int get() = max(from, to)

    /** The words between the ends, inclusive. */
    val chosen: List<PdfReadingOrder.Word> get() = words.subList(first, last + 1)
}
