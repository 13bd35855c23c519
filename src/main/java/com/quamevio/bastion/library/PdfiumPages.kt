/*
 * Adapts a PdfiumDocument to PdfPages by forwarding every member to it; pageCount is read once,
 * when the adapter is built.
 */
package com.quamevio.bastion.library

import android.graphics.Bitmap
import com.quamevio.bastion.pdfium.PdfiumDocument

/** PdfPages over the PDFium engine. */
internal class PdfiumPages(private val doc: PdfiumDocument) : PdfPages {

    override val pageCount = doc.pageCount

    override val pdfium get() = doc

    override fun pageSize(index: Int) = doc.pageSize(index)

    override fun render(index: Int, bitmap: Bitmap) = doc.render(index, bitmap)

    override fun close() = doc.close()
}
