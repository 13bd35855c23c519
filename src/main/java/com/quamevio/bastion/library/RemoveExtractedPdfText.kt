package com.quamevio.bastion.library

import android.content.Context

import com.quamevio.bastion.library.pdftext.PdfTextIndexer

/**
 * Delete the extracted PDF text and pass the count reported by the indexer to [onDone].
 */
internal suspend fun LibraryViewModel.runRemoveExtractedPdfText(onDone: (Int) -> Unit) {
    val context: Context = getApplication()
    // onDone runs only after removal returns; if removal throws, onDone is never called.
    onDone(PdfTextIndexer.removeExtracted(context))
}
