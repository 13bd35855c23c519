/*
 * A no-argument callback that asks the view model to delete the captured waypoint by its id.
 */
package com.quamevio.bastion.maps

import com.quamevio.bastion.database.WaypointEntity

private class DeleteWaypointAction(
    private val viewModel: MapsViewModel,
    private val wp: WaypointEntity,
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteWaypoint(wp.id)
    }
}
