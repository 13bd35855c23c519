package com.quamevio.bastion.library

import androidx.compose.runtime.MutableState

/**
 * Fetch the PDF text counts from [viewModel], then set [state] to
 * [PdfTextAsk.Make] carrying them.
 */
internal suspend fun loadPdfTextAsk(
    viewModel: LibraryViewModel,
    state: MutableState<PdfTextAsk?>,
) {
    val counts = viewModel.pdfTextCounts()
    // Keeps all counts, unlike the remove path, which keeps only the third.
    state.value = PdfTextAsk.Make(counts)
}
