/*
 * Holds one waypoint as an immutable value, with its position both as lat/lng numbers and as mgrs
 * text.
 */
package com.quamevio.bastion.database

data class WaypointEntity(
    val id: String,
    val title: String,
    val lat: Double,
    val lng: Double,
    val mgrs: String,
    val notes: String,
    val aorTag: String?,
    val createdAt: Long,
    val pinnedToEmergency: Boolean,
    val alias: String? = null,
    val authorCallsign: String? = null
)
