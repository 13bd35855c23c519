package com.quamevio.bastion.library

/**
 * What the PDF text dialog asks: make PDFs searchable (with the counts) or remove extracted text.
 */
internal sealed interface PdfTextAsk {
    data class Make(val counts: Triple<Int, Int, Int>) : PdfTextAsk
    data class Remove(val books: Int) : PdfTextAsk
}
