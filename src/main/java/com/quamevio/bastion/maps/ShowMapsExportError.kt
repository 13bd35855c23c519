/*
 * Shows a snackbar with the layer-export failure text, suspending until dismissed.
 */
package com.quamevio.bastion.maps

import androidx.compose.material3.SnackbarHostState

private suspend fun showMapsExportError(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Couldn't export the layer")
}
