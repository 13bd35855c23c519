package com.quamevio.bastion.maps

import com.quamevio.bastion.database.WaypointEntity

// Requests focus on the waypoint, then opens the waypoint viewer.
private class OpenWaypointAction(
    private val viewModel: MapsViewModel,
    private val wp: WaypointEntity,
    private val onOpenViewer: () -> Unit,
) : () -> Unit {
    /**
     * The focus request for wp.id is made before onOpenViewer runs. Keep this order.
     */
    override fun invoke() {
        viewModel.requestWaypointFocus(wp.id)
        onOpenViewer()
    }
}
