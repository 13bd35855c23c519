/*
 * Each emit suspends until its snackbar closes, so collected messages appear one after another
 * instead of replacing each other.
 */
package com.quamevio.bastion.maps

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.flow.FlowCollector

// Shows each collected message as a snackbar.
private class MessageSnackbarCollector(
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        snackbarHostState.showSnackbar(value)
    }
}
