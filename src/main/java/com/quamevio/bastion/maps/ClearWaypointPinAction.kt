/*
 * A no-argument callback that clears the captured waypoint's pin by calling pinWaypoint with its
 * id and false.
 */
package com.quamevio.bastion.maps

import com.quamevio.bastion.database.WaypointEntity

private class ClearWaypointPinAction(
    private val viewModel: MapsViewModel,
    private val wp: WaypointEntity,
) : () -> Unit {
    override fun invoke() {
        viewModel.pinWaypoint(wp.id, false)
    }
}
