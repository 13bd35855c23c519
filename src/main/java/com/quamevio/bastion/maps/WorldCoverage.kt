package com.quamevio.bastion.maps

/**
 * Decides whether an offline-map region is world-scale coverage — i.e. it spans the
 * whole globe and its floor zoom is shallow enough.
 *
 * Bounds are given as "west,south,east,north".
 */
object WorldCoverage {

    // A region whose floor zoom is above this is never treated as world coverage.
    const val MAX_MIN_ZOOM = 2

    /**
     * Returns:
     *  - false: floor zoom deeper than [MAX_MIN_ZOOM] (a null floor counts as 0), or the
     *           bounds do not span the whole globe
     *  - true : floor shallow enough and bounds span at least 359 degrees of longitude,
     *           reaching 80 degrees south and 80 degrees north
     *  - null : bounds missing or not four numeric values
     */
    fun fromBounds(boundsCsv: String?, minZoom: Int?): Boolean? {
        // Checked before the bounds, so a deep floor zoom returns false even when the bounds are
        // missing.
        if ((minZoom ?: 0) > MAX_MIN_ZOOM) return false
        // Non-numeric entries are dropped, so "a,1,2,3" leaves three values and returns null.
        val b = boundsCsv?.split(",")?.mapNotNull { it.trim().toDoubleOrNull() }
            ?.takeIf { it.size == 4 } ?: return null
        val (west, south, east, north) = b
        val lngSpan = east - west
        // -180,-85,180,85 spans 360 and passes; east below west gives a negative span and false.
        return lngSpan >= 359.0 && south <= -80.0 && north >= 80.0
    }
}
