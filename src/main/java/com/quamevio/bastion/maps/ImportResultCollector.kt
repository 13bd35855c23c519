/*
 * Turns each import result collected from a flow into feedback on the shared snackbar host.
 * Because emit suspends inside showSnackbar, the upstream flow waits until each snackbar closes
 * before the next result is handled. Only the CoT branch calls back into the view model, with the
 * profile captured at construction.
 */
package com.quamevio.bastion.maps

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

import com.quamevio.bastion.core.profile.OperationalProfile

import kotlinx.coroutines.flow.FlowCollector

// Import result sink. Success/Duplicate/Rejected/Failed show a snackbar; a CoT point
// shows one with an action that saves the point as a waypoint.
private class ImportResultCollector(
    private val snackbarHostState: SnackbarHostState,
    private val viewModel: MapsViewModel,
    private val activeProfile: OperationalProfile,
) : FlowCollector<MapImportResult> {
    override suspend fun emit(value: MapImportResult) {
        when (value) {
            is MapImportResult.Success ->
                snackbarHostState.showSnackbar("Imported \"${value.pkg.name}\"")
            is MapImportResult.Duplicate ->
                snackbarHostState.showSnackbar("Already imported as \"${value.existing.name}\"")
            is MapImportResult.Rejected ->
                snackbarHostState.showSnackbar(value.reason)
            is MapImportResult.Failed ->
                snackbarHostState.showSnackbar(value.reason)
            is MapImportResult.CotPoint -> {
                // A long duration and no dismiss button give the user time to tap Save; the call
                // returns only after the snackbar closes.
                val action = snackbarHostState.showSnackbar(
                    message = "Imported CoT \"${value.label}\"",
                    actionLabel = "Save as waypoint",
                    withDismissAction = false,
                    duration = SnackbarDuration.Long,
                )
                // Dismissal or timeout returns Dismissed, so in that case the point is reported
                // but never saved.
                if (action == SnackbarResult.ActionPerformed) {
                    viewModel.saveCotAsWaypoint(value.lat, value.lng, value.label, activeProfile)
                }
            }
        }
    }
}
