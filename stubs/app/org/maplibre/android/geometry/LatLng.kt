// Stand-in for MapLibre Native Android's geometry types (org.maplibre.android.geometry): plain values.
package org.maplibre.android.geometry

data class LatLng(var latitude: Double = 0.0, var longitude: Double = 0.0) {
    /** The same point with its longitude wrapped into -180..180. */
    fun wrap(): LatLng {
        var lng = (longitude + 180.0) % 360.0
        if (lng < 0) lng += 360.0
        return LatLng(latitude, if (lng == 0.0 && longitude > 0) 180.0 else lng - 180.0)
    }
}

class LatLngBounds private constructor(
    val latitudeNorth: Double,
    val longitudeEast: Double,
    val latitudeSouth: Double,
    val longitudeWest: Double,
) {
    val center: LatLng get() = LatLng((latitudeNorth + latitudeSouth) / 2, (longitudeEast + longitudeWest) / 2)

    companion object {
        @JvmStatic
        fun from(north: Double, east: Double, south: Double, west: Double) = LatLngBounds(north, east, south, west)
    }
}
