/*
 * Sets a produced state value to the view model's link list for one page.
 */
package com.quamevio.bastion.library

import androidx.compose.runtime.ProduceStateScope
import com.quamevio.bastion.pdfium.PdfLink

internal suspend fun ProduceStateScope<List<PdfLink>>.loadPdfLinks(viewModel: DocumentReaderViewModel, pageIndex: Int) {
    value = viewModel.pdfLinks(pageIndex)
}
