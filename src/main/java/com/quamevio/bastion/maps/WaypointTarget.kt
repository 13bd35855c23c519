package com.quamevio.bastion.maps

import com.quamevio.bastion.database.WaypointEntity

/**
 * The outcome of a map long-press, modeled as an explicit sum type so the call site
 * can handle every variant with an exhaustive `when`.
 */
sealed interface WaypointTarget {
    /** Empty terrain — prefill the editor at this coordinate. */
    data class Create(val lat: Double, val lng: Double) : WaypointTarget

    /** Tapped an existing marker — open view/edit/delete. */
    data class View(val waypoint: WaypointEntity) : WaypointTarget
}
