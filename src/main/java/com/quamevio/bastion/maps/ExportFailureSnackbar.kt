package com.quamevio.bastion.maps

import androidx.compose.material3.SnackbarHostState

/**
 * Surfaces the user-visible "Couldn't export the layer" snackbar when a
 * layer export fails.
 */
internal suspend fun showExportFailure(snackbarHostState: SnackbarHostState) {
    // Suspends until the snackbar is dismissed or times out.
    snackbarHostState.showSnackbar("Couldn't export the layer")
}
