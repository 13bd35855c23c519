package com.quamevio.bastion.library

import android.graphics.Bitmap
import com.quamevio.bastion.pdfium.Pdfium
import com.quamevio.bastion.pdfium.PdfiumDocument
import java.io.Closeable
import java.io.File
import java.io.IOException

/**
 * The bits of PDF a book needs: how many pages, how big they are, and a bitmap of each
 * one. Anything more is served from [pdfium].
 */
interface PdfPages : Closeable {

    val pageCount: Int

    /** Page size in PDF points, without rendering anything. */
    fun pageSize(index: Int): Pair<Float, Float>

    /**
     * Paints page [index] into [bitmap]. Returns whether it succeeded.
     */
    fun render(index: Int, bitmap: Bitmap): Boolean

    /** The underlying Pdfium document, where this is backed by one. */
    val pdfium: PdfiumDocument?

    companion object {
        /**
         * Prefers pdfium; falls back to the platform renderer if the engine isn't
         * loaded or the document fails to open with it. [preferPdfium] false forces the
         * platform renderer.
         */
        @Throws(IOException::class)
        fun open(file: File, preferPdfium: Boolean = true): PdfPages {
            if (preferPdfium && Pdfium.available) {
                // Any failure from Pdfium is swallowed here, not just IOException. The return
                // inside runCatching leaves open directly on success.
                runCatching { return PdfiumPages(PdfiumDocument.open(file)) }
            }
            // Reached when Pdfium is not preferred, not available, or failed to open the file.
            // Anything thrown here reaches the caller.
            return AndroidPdfPages.open(file)
        }
    }
}
