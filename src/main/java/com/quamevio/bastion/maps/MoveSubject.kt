/*
 * Holds the item being moved: a waypoint with its full entity, or a pin by id.
 */
package com.quamevio.bastion.maps

import com.quamevio.bastion.database.WaypointEntity

/**
 * What is currently being moved.
 */
sealed class MoveSubject {
    data class Waypoint(val waypoint: WaypointEntity) : MoveSubject()
    data class Pin(val id: String) : MoveSubject()
}
