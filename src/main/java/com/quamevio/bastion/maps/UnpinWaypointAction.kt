/*
 * A no-argument callback that calls unpinWaypoint with the captured waypoint's id.
 */
package com.quamevio.bastion.maps

import com.quamevio.bastion.database.WaypointEntity

private class UnpinWaypointAction(
    private val viewModel: MapsViewModel,
    private val wp: WaypointEntity,
) : () -> Unit {
    override fun invoke() {
        viewModel.unpinWaypoint(wp.id)
    }
}
