/*
 * A suspending callback that takes a coroutine scope and shows a fixed failure message; each call
 * suspends until that snackbar is dismissed or times out.
 */
package com.quamevio.bastion.maps

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.CoroutineScope

// Snackbar shown when exporting a layer fails.
private class ExportFailedSnackbar(
    private val snackbarHostState: SnackbarHostState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        snackbarHostState.showSnackbar("Couldn't export the layer")
    }
}
