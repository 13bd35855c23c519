package com.quamevio.bastion.maps

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import com.quamevio.bastion.core.profile.OperationalProfile
import kotlinx.coroutines.flow.FlowCollector

/**
 * Surfaces each emitted [MapImportResult] as a snackbar so the user knows
 * how the import went. The CoT-point branch additionally offers a "Save as
 * waypoint" action; when tapped, the point is saved through
 * [MapsViewModel.saveCotAsWaypoint] for the active profile.
 *
 *   - Success -> showSnackbar("Imported \"<name>\"").
 *   - Duplicate -> showSnackbar("Already imported as \"<name>\"").
 *   - Rejected(reason) / Failed(reason) -> showSnackbar(reason).
 *   - CotPoint with ActionPerformed -> saveCotAsWaypoint(...) invoked
 *     with the lat/lng + label of the emission and the active profile.
 *   - CotPoint otherwise -> saveCotAsWaypoint never called.
 */
internal class MapImportCollector(
    private val snackbarHostState: SnackbarHostState,
    private val viewModel: MapsViewModel,
    private val activeProfile: OperationalProfile,
) : FlowCollector<MapImportResult> {
    override suspend fun emit(value: MapImportResult) {
        // Each branch suspends until its snackbar closes, so the next import result is not shown
        // before then.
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
                // Long duration gives time to reach the action; the call returns only once the
                // snackbar closes.
                val action = snackbarHostState.showSnackbar(
                    message = "Imported CoT \"${value.label}\"",
                    actionLabel = "Save as waypoint",
                    duration = SnackbarDuration.Long,
                )
                // A timeout or swipe returns Dismissed, so a point is saved only on an explicit
                // tap.
                if (action == SnackbarResult.ActionPerformed) {
                    // Uses the profile captured when this collector was built, not one read at tap
                    // time.
                    viewModel.saveCotAsWaypoint(
                        value.lat,
                        value.lng,
                        value.label,
                        activeProfile,
                    )
                }
            }
        }
    }
}
