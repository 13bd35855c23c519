/*
 * A suspending callback that takes a coroutine scope, shows a fixed share-failure message and
 * returns once that snackbar closes.
 */
package com.quamevio.bastion.maps

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.CoroutineScope

// Snackbar shown when sharing to ATAK fails.
private class ShareFailedSnackbar(
    private val snackbarHostState: SnackbarHostState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        snackbarHostState.showSnackbar("Couldn't share to ATAK")
    }
}
