/*
 * Coordinate display formats with labels: next() cycles DD, DMS, MGRS and back to DD, and fromName
 * returns DD for null or unknown names.
 */
package com.quamevio.bastion.maps.model

enum class CoordinateFormat(val label: String) {
    DD("Decimal Degrees"),
    DMS("Deg/Min/Sec"),
    MGRS("MGRS");

    fun next(): CoordinateFormat =
        values()[(ordinal + 1) % values().size]

    companion object {
        fun fromName(name: String?): CoordinateFormat =
            values().firstOrNull { it.name == name } ?: DD
    }
}
