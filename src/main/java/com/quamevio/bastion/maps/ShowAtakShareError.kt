/*
 * Shows a snackbar reporting a failed share, suspending until it is dismissed.
 */
package com.quamevio.bastion.maps

import androidx.compose.material3.SnackbarHostState

private suspend fun showAtakShareError(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Couldn't share to ATAK")
}
