package com.quamevio.bastion.pdfium

import android.graphics.Bitmap

/**
 * JNI bridge to the PDFium backend.
 */
internal object PdfiumNative {
    /** Returns a native handle (0 on failure); [error] receives the error code. */
    external fun open(path: String, password: String?, error: IntArray): Long
    /**
     * Callers hold Pdfium.lock: every wrapper in PdfiumDocument, open and close included, calls
     * these inside synchronized(Pdfium.lock). close runs at most once per handle because the
     * wrapper zeroes it right after.
     */
    external fun close(handle: Long)
    /**
     * Handles must be nonzero and still open; PdfiumDocument checks this in live() before each
     * call and throws instead.
     */
    external fun pageCount(handle: Long): Int
    /** Page size → floatArrayOf(width, height). */
    external fun pageSize(handle: Long, index: Int): FloatArray
    /** Parallel arrays: titles, depths, target pages (negative for none), uris. */
    external fun outline(handle: Long): Array<Any>
    /** [[left, top, right, bottom] (4 per link), target pages (negative for none), uris]. */
    external fun links(handle: Long, index: Int): Array<Any>
    /** The page's plain text. */
    external fun text(handle: Long, index: Int): String
    /**
     * Searches the page; flat result: hitCount, then { boxCount, (l, t, r, b)* }*.
     */
    external fun search(handle: Long, index: Int, query: String): FloatArray
    /** Renders the page into [bitmap]. */
    external fun render(handle: Long, index: Int, bitmap: Bitmap): Boolean
    /**
     * The page's characters: [[l, t, r, b] (4 per char), char strings].
     */
    external fun runs(handle: Long, index: Int): Array<Any>
    /**
     * Flat [l, t, r, b] boxes for characters [start, start+count) of the page.
     */
    external fun rangeBoxes(handle: Long, index: Int, start: Int, count: Int): FloatArray
    /**
     * Boxes for several character ranges; spans is flat {first0, count0, first1, count1, ...}.
     * Output: { span count, { box count, (l, t, r, b)* }* }.
     */
    external fun rangesBoxes(handle: Long, index: Int, spans: IntArray): FloatArray
}
