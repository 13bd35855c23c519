/*
 * Picks the map area a layer should focus on: the requested bounds if they parse, else the layer's
 * own bounds, and none when the layer covers the world.
 */
package com.quamevio.bastion.maps

import org.json.JSONArray

object LayerFocus {
    data class Area(val west: Double, val south: Double, val east: Double, val north: Double)

    fun area(
        requestedBoundsJson: String?,
        boundsJson: String?,
        coversWorld: Boolean,
    ): Area? {
        if (coversWorld) return null
        return parse(requestedBoundsJson) ?: parse(boundsJson)
    }

    // Expects a JSON array [west, south, east, north] with valid, non-empty lat/lon ranges.
    fun parse(json: String?): Area? {
        if (json.isNullOrBlank()) return null
        // Unparseable text gives null instead of throwing.
        val array = runCatching { JSONArray(json) }.getOrNull()
            ?.takeIf { it.length() == 4 } ?: return null
        // optDouble yields NaN for non-numeric entries, which the next line rejects.
        val values = DoubleArray(4) { array.optDouble(it) }
        if (values.any { it.isNaN() }) return null
        val (west, south, east, north) = values
        if (south !in -90.0..90.0 || north !in -90.0..90.0 || south >= north) return null
        // Boxes crossing the antimeridian, such as [170, 0, -170, 10], fail here because west must
        // be below east.
        if (west !in -180.0..180.0 || east !in -180.0..180.0 || west >= east) return null
        return Area(west = west, south = south, east = east, north = north)
    }
}
