package com.quamevio.bastion.library

import androidx.compose.runtime.MutableState

/**
 * Fetch the PDF text counts from [viewModel], then set [state] to
 * [PdfTextAsk.Remove] with the third count - the remove-side counterpart to
 * [loadPdfTextAsk].
 */
internal suspend fun removePdfTextAsk(
    viewModel: LibraryViewModel,
    state: MutableState<PdfTextAsk?>,
) {
    // Only the third count is used; the first two are discarded.
    val (_, _, count) = viewModel.pdfTextCounts()
    state.value = PdfTextAsk.Remove(count)
}
