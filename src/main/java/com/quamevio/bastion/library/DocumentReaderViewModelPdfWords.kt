package com.quamevio.bastion.library

import com.quamevio.bastion.pdfium.PdfiumDocument

/**
 * Reading-order words of page [pageIndex], split at spaces and stored in the model's cache.
 * Empty when extraction fails.
 */
class DocumentReaderViewModelPdfWords(
    private val doc: PdfiumDocument,
    private val pageIndex: Int,
    private val model: DocumentReaderViewModel,
) {
    suspend operator fun invoke(): List<PdfReadingOrder.Word> {
        // Any exception from text, ordering or box lookup gives an empty list instead of failing.
        val words =
            runCatching {
                val text = doc.text(pageIndex)
                val ordered = PdfReadingOrder.ordered(text, PdfReadingOrder.words(text, doc.runs(pageIndex)))
                PdfReadingOrder.splitAtSpaces(text, ordered) { doc.rangesBoxes(pageIndex, it) }
            }.getOrDefault(emptyList())
        // An empty result is cached the same as a successful one.
        model.pdfWordCache.put(pageIndex, words)
        return words
    }
}
