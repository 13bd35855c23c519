/*
 * Shows each collected text-rules summary as a snackbar, turning it into one line of text with
 * PdfTextRules.summaryLine first.
 */
package com.quamevio.bastion.library

import androidx.compose.material3.SnackbarHostState
import com.quamevio.bastion.library.pdftext.PdfTextRules
import kotlinx.coroutines.flow.FlowCollector

internal class LibraryScreenSummaryCollector(
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<PdfTextRules.Summary> {
  /**
   * Returns only once the snackbar is dismissed, so summaries are shown one after another.
   */
  override suspend fun emit(value: PdfTextRules.Summary) {
    snackbarHostState.showSnackbar(PdfTextRules.summaryLine(value))
  }
}
