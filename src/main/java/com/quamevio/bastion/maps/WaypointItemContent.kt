/*
 * Renders one row of a lazy waypoint list. It looks up the entity at the given index, takes its
 * pinned flag from shared observable state, and wires each row action to a MapsViewModel call.
 * Callbacks are remembered per item, so recomposition reuses the same lambdas until their keys
 * change.
 */
package com.quamevio.bastion.maps

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.quamevio.bastion.database.WaypointEntity

// Content of one row in the lazy waypoint list.
private class WaypointItemContent(
    private val items: List<WaypointEntity>,
    private val viewModel: MapsViewModel,
    private val onOpenViewer: () -> Unit,
    private val pinnedWaypointIds: State<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must fall within items, or this throws.
        val item = items[index]
        // Reading the State value during composition subscribes this row, so changing the id set
        // recomposes it.
        val isPinned =
            pinnedWaypointIds.value.contains(item.id)
        // onOpenViewer is a key, so a new caller callback replaces the remembered lambda instead
        // of going stale.
        val openViewer =
            remember(viewModel, item, onOpenViewer) {
                {
                    viewModel.openWaypoint(item)
                    onOpenViewer()
                }
            }
        val pinWaypoint =
            remember(viewModel, item) { { viewModel.pinWaypoint(item) } }
        val openInGoogleMaps =
            remember(viewModel, item) { { viewModel.openWaypointInGoogleMaps(item) } }
        val respawnTimer =
            remember(viewModel, item) { { viewModel.startRespawnTimer(item) } }
        val toggleRecorded =
            remember(viewModel, item) {
                { viewModel.toggleRecordedOnWaypointList(item) }
            }
        WaypointRow(
            item = item,
            isRecordedOnWaypointList = isPinned,
            onOpenViewer = openViewer,
            onPinClick = pinWaypoint,
            onOpenInGoogleMapsClick = openInGoogleMaps,
            onStartTimerClick = respawnTimer,
            onToggleRecordedClick = toggleRecorded,
        )
    }
}
