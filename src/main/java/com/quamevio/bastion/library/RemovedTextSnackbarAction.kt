/*
 * Shows a snackbar reporting how many PDFs had their text removed, using the singular form for a
 * count of one.
 */
package com.quamevio.bastion.library

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal class RemovedTextSnackbarAction(
    private val snackbarHostState: SnackbarHostState,
    private val count: Int,
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    snackbarHostState.showSnackbar(
      "Removed the text of ${
        if (count == 1) "1 PDF" else "$count PDFs"
      }.",
    )
  }
}
