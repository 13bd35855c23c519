package com.quamevio.bastion.pdfium

import android.graphics.Bitmap
import java.io.Closeable
import java.io.File

/** A PDFium document: page count and sizes, link/outline/text queries and page rendering. */
class PdfiumDocument private constructor(private var handle: Long) : Closeable {

    /**
     * Every query goes through this, so use after close throws instead of passing handle 0 to
     * native code.
     */
    private fun live(): Long = handle.takeIf { it != 0L }
        ?: throw IllegalStateException("The PDF is closed")

    val pageCount: Int get() = synchronized(Pdfium.lock) { PdfiumNative.pageCount(live()) }

    /** Page size as (width, height). */
    fun pageSize(index: Int): Pair<Float, Float> = synchronized(Pdfium.lock) {
        val s = PdfiumNative.pageSize(live(), index)
        s[0] to s[1]
    }

    fun outline(): List<PdfOutlineItem> = synchronized(Pdfium.lock) {
        val o = PdfiumNative.outline(live())
        val titles = o[0] as Array<String>
        val levels = o[1] as IntArray
        val pages = o[2] as IntArray
        val uris = o[3] as Array<String?>
        // The four arrays are read by the same index and must be equally long; negative pages
        // become null.
        titles.indices.map { PdfOutlineItem(titles[it].trim(), levels[it], pages[it].takeIf { p -> p >= 0 }, uris[it]) }
    }

    fun links(index: Int): List<PdfLink> = synchronized(Pdfium.lock) {
        val result = PdfiumNative.links(live(), index)
        val bounds = result[0] as FloatArray
        val targets = result[1] as IntArray
        val uris = result[2] as Array<String?>
        // bounds holds four floats per link, so link 1 reads bounds[4..7].
        targets.indices.map {
            PdfLink(
                bounds[it * 4], bounds[it * 4 + 1], bounds[it * 4 + 2], bounds[it * 4 + 3],
                targets[it].takeIf { p -> p >= 0 }, uris[it],
            )
        }
    }

    /** The plain text of a page. */
    fun text(index: Int): String = synchronized(Pdfium.lock) { PdfiumNative.text(live(), index) }

    /** Searches a page; one group of `[l, t, r, b]` boxes per hit. */
    fun search(index: Int, query: String): List<List<FloatArray>> = synchronized(Pdfium.lock) {
        val flat = PdfiumNative.search(live(), index, query)
        // Layout: count, { size, (l, t, r, b)*size }*
        val result = ArrayList<List<FloatArray>>()
        var p = 0
        // An empty array reads as zero hits; a truncated one throws an index error.
        val count = flat.getOrNull(p++)?.toInt() ?: 0
        repeat(count) {
            val size = flat[p++].toInt()
            val boxes = ArrayList<FloatArray>(size)
            repeat(size) {
                // Arguments are evaluated left to right, so the four reads yield l, t, r, b in
                // order.
                boxes.add(floatArrayOf(flat[p++], flat[p++], flat[p++], flat[p++]))
            }
            result.add(boxes)
        }
        result
    }

    /** The page's characters with their boxes. */
    fun runs(index: Int): List<PdfTextRun> = synchronized(Pdfium.lock) {
        val result = PdfiumNative.runs(live(), index)
        val boxes = result[0] as FloatArray
        val text = result[1] as Array<String>
        text.indices.map {
            PdfTextRun(text[it], boxes[it * 4], boxes[it * 4 + 1], boxes[it * 4 + 2], boxes[it * 4 + 3])
        }
    }

    /** Boxes for a single character range of a page. */
    fun rangeBoxes(index: Int, start: Int, count: Int): List<FloatArray> = synchronized(Pdfium.lock) {
        val flat = PdfiumNative.rangeBoxes(live(), index, start, count)
        (0 until flat.size / 4).map { floatArrayOf(flat[it * 4], flat[it * 4 + 1], flat[it * 4 + 2], flat[it * 4 + 3]) }
    }

    /** Boxes for several inclusive `first..last` character ranges of a page, in one native call;
     * one group of boxes per range. */
    fun rangesBoxes(index: Int, ranges: List<IntRange>): List<List<FloatArray>> = synchronized(Pdfium.lock) {
        // Skips the native call when there is nothing to measure.
        if (ranges.isEmpty()) return@synchronized emptyList()
        // Even slots hold the first index, odd slots the length; 3..7 becomes 3, 5.
        val spans = IntArray(ranges.size * 2) { i ->
            if (i % 2 == 0) ranges[i / 2].first else ranges[i / 2].last - ranges[i / 2].first + 1
        }
        val flat = PdfiumNative.rangesBoxes(live(), index, spans)
        // Layout: count, { size, (l, t, r, b)*size }*
        val result = ArrayList<List<FloatArray>>()
        var p = 0
        val count = flat.getOrNull(p++)?.toInt() ?: 0
        repeat(count) {
            // Same layout as search, with one group per span in request order.
            val size = flat[p++].toInt()
            val boxes = ArrayList<FloatArray>(size)
            repeat(size) {
                boxes.add(floatArrayOf(flat[p++], flat[p++], flat[p++], flat[p++]))
            }
            result.add(boxes)
        }
        result
    }

    /** Renders one page into [bitmap]. */
    fun render(index: Int, bitmap: Bitmap): Boolean = synchronized(Pdfium.lock) {
        PdfiumNative.render(live(), index, bitmap)
    }

    override fun close() {
        synchronized(Pdfium.lock) {
            // Zeroing the handle under the lock makes a second close a no-op and fails later calls
            // in live().
            if (handle != 0L) PdfiumNative.close(handle)
            handle = 0L
        }
    }

    companion object {
        /** Opens a PDF file. Throws [PdfiumException] when PDFium rejects the file. */
        @Throws(PdfiumException::class)
        fun open(file: File, password: String? = null): PdfiumDocument {
            // Throws IllegalStateException, not PdfiumException, when the library did not load.
            check(Pdfium.available) { "PDFium is not available on this device" }
            val error = IntArray(1)
            val handle = synchronized(Pdfium.lock) { PdfiumNative.open(file.absolutePath, password, error) }
            // error[0] is only meaningful when open returned 0.
            if (handle == 0L) throw PdfiumException(error[0])
            return PdfiumDocument(handle)
        }
    }
}
