package com.quamevio.bastion.maps

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Shows each emitted status string on the screen's snackbar host, with
 * no action label and the default duration. Empty strings are shown too;
 * no filtering happens here.
 */
internal class SnackbarMessageCollector(
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Suspends until this snackbar is dismissed, so later emissions wait and messages show in
        // order.
        snackbarHostState.showSnackbar(value)
    }
}
