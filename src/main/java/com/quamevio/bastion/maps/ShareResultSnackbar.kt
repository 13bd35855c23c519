package com.quamevio.bastion.maps

import androidx.compose.material3.SnackbarHostState

/**
 * Turns an ATAK share [AtakLauncher.AtakLaunchResult] into a snackbar
 * message. On failure the copy is generic.
 */
internal suspend fun showShareResult(
    snackbarHostState: SnackbarHostState,
    result: AtakLauncher.AtakLaunchResult,
    payload: String,
) {
    // The payload is shown only on success; every failure gets the same text.
    val message = if (result.ok) "ATAK → $payload" else "Couldn't share to ATAK"
    snackbarHostState.showSnackbar(message)
}
