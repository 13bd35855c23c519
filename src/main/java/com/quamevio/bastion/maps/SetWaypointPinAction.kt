/*
 * A no-argument callback that pins the captured waypoint by passing its id and true.
 */
package com.quamevio.bastion.maps

import com.quamevio.bastion.database.WaypointEntity

private class SetWaypointPinAction(
    private val viewModel: MapsViewModel,
    private val wp: WaypointEntity,
) : () -> Unit {
    override fun invoke() {
        viewModel.pinWaypoint(wp.id, true)
    }
}
