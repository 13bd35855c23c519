/*
 * Loads the page's words from the view model only for the current page, and otherwise leaves the
 * state unchanged.
 */
package com.quamevio.bastion.library

import androidx.compose.runtime.ProduceStateScope

internal suspend fun ProduceStateScope<List<PdfReadingOrder.Word>>.loadPageWords(
    isCurrent: Boolean,
    viewModel: DocumentReaderViewModel,
    pageIndex: Int,
) {
    if (isCurrent) {
        value = viewModel.pdfWords(pageIndex)
    }
}
