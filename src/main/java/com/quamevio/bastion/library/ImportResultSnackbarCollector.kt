package com.quamevio.bastion.library

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.flow.FlowCollector

/** Surfaces each import's outcome in a snackbar - the title for a success (with its
 *  warning, if any), the existing title for a duplicate, and the reason for a
 *  rejected or failed import. */
internal class ImportResultSnackbarCollector(private val snackbarHostState: SnackbarHostState) : FlowCollector<ImportResult> {
    override suspend fun emit(value: ImportResult) {
        // Without an else branch, every ImportResult variant must be handled here.
        val message = when (value) {
            is ImportResult.Success -> value.warning
                ?.let { "Imported \"${value.document.title}\" — $it" }
                ?: "Imported \"${value.document.title}\""
            is ImportResult.Duplicate -> "Already in library as \"${value.existing.title}\""
            is ImportResult.Rejected -> value.reason
            is ImportResult.Failed -> value.reason
        }
        // showSnackbar suspends until the snackbar is dismissed or times out, so later results
        // wait their turn.
        snackbarHostState.showSnackbar(message)
    }
}
