package com.quamevio.bastion.maps

/**
 * In-progress position edit of [subject]. [fromLat]/[fromLng] hold the
 * starting position; [lat]/[lng] hold the current position and default to
 * the starting one.
 */
data class Relocation(
    val subject: MoveSubject,
    val mode: MoveMode,
    val fromLat: Double,
    val fromLng: Double,
    val lat: Double = fromLat,
    val lng: Double = fromLng,
)
