/*
 * Shows each message string collected from a flow as a snackbar, one at a time.
 */
package com.quamevio.bastion.library

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

internal class LibraryScreenMessageCollector(
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<String> {
  /**
   * showSnackbar suspends until the snackbar is dismissed, so the next message waits.
   */
  override suspend fun emit(value: String) {
    snackbarHostState.showSnackbar(value)
  }
}
