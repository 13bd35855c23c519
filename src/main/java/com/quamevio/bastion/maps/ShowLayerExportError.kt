/*
 * Shows a snackbar reporting a failed layer export, suspending until dismissed.
 */
package com.quamevio.bastion.maps

import androidx.compose.material3.SnackbarHostState

private suspend fun showLayerExportError(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Couldn't export the layer")
}
