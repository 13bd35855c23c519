/*
 * Renders one lazy-list waypoint row: it looks up the entity by index, marks it pinned from the
 * shared pinned-id set, and hands WaypointRow remembered action callbacks.
 */
package com.quamevio.bastion.maps

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.quamevio.bastion.database.WaypointEntity

@Composable
private fun LazyItemScope.WaypointListItem(
    index: Int,
    items: List<WaypointEntity>,
    viewModel: MapsViewModel,
    onOpenViewer: () -> Unit,
    pinnedWaypointIds: State<Set<String>>,
) {
    val w = items[index]
    // Reading pinnedWaypointIds.value here makes this row recompose whenever the pinned set
    // changes.
    val pinned = w.id in pinnedWaypointIds.value
    // Keyed on the view model, the waypoint and the callback, so each lambda stays the same
    // instance across recompositions until one of its keys changes.
    val onPick = remember(viewModel, w, onOpenViewer) { waypointRowAction1(viewModel, w, onOpenViewer) }
    val onToggleInViewer = remember(viewModel, w) { waypointRowAction2(viewModel, w) }
    val onExportKml = remember(viewModel, w) { waypointRowAction3(viewModel, w) }
    val onShareAtak = remember(viewModel, w) { waypointRowAction4(viewModel, w) }
    val onDelete = remember(viewModel, w) { waypointRowAction5(viewModel, w) }
    WaypointRow(
        w = w,
        pinned = pinned,
        onPick = onPick,
        onToggleInViewer = onToggleInViewer,
        onExportKml = onExportKml,
        onShareAtak = onShareAtak,
        onDelete = onDelete,
    )
}
