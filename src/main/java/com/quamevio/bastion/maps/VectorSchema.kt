package com.quamevio.bastion.maps

/**
 * Vector-tile-source families, classified from a source's vector layer IDs
 * by [VectorSchemaDetector].
 */
enum class VectorSchema {
    /**
     * GENERIC is the fallback when no other family matches.
     */
    OPENMAPTILES,
    NATURAL_EARTH_BASE,
    CONTOUR,
    /** Unknown vector layer IDs. */
    GENERIC,
}
