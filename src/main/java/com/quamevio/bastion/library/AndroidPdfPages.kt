/*
 * Serves PDF pages through Android's PdfRenderer over a read-only file descriptor. Each call opens
 * one page only for its own duration, render reports any failure as false, and close shuts the
 * renderer before the descriptor.
 */
package com.quamevio.bastion.library

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.quamevio.bastion.pdfium.PdfiumDocument
import java.io.File
import java.io.IOException

/** PDF pages backed by Android's [PdfRenderer]; exposes no Pdfium document. */
internal class AndroidPdfPages private constructor(
    private val fd: ParcelFileDescriptor,
    private val renderer: PdfRenderer,
) : PdfPages {
    override val pageCount: Int get() = renderer.pageCount

    /**
     * Unlike render, an out-of-range index here throws instead of being caught.
     */
    override fun pageSize(index: Int): Pair<Float, Float> =
        renderer.openPage(index).use { it.width.toFloat() to it.height.toFloat() }

    override fun render(index: Int, bitmap: Bitmap): Boolean = runCatching {
        renderer.openPage(index).use { page ->
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
        }
    }.isSuccess

    override fun close() {
        runCatching { renderer.close() }
        runCatching { fd.close() }
    }

    override val pdfium: PdfiumDocument? get() = null

    companion object {
        @Throws(IOException::class)
        fun open(file: File): AndroidPdfPages {
            val fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            return try {
                AndroidPdfPages(fd, PdfRenderer(fd))
            } catch (e: Exception) {
                // The renderer couldn't be built, so no instance will own the descriptor; it is
                // closed here before rethrowing.
                fd.close()
                throw e
            }
        }
    }
}
