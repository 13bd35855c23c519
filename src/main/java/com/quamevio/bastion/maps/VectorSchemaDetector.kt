/*
 * Sorts a source's vector layer IDs into a VectorSchema by counting how many IDs fall in each core
 * set, with a contour layer as the last fallback before GENERIC.
 */
package com.quamevio.bastion.maps

object VectorSchemaDetector {

    val OMT_CORE = setOf(
        "water", "waterway", "transportation", "transportation_name",
        "building", "landcover", "landuse", "boundary", "place",
        "poi", "water_name", "aeroway", "park", "mountain_peak",
        "aerodrome_label", "housenumber",
    )

    val NE_CORE = setOf(
        "land", "lakes", "rivers", "countries", "states", "places",
    )

    const val CONTOUR_LAYER: String = "contour"

    fun classify(vectorLayers: List<String>): VectorSchema {
        if (vectorLayers.isEmpty()) return VectorSchema.GENERIC
        val set = vectorLayers.toHashSet()
        val omtHits = OMT_CORE.count { it in set }
        val neHits = NE_CORE.count { it in set }
        return when {
            // Ties go to OPENMAPTILES: 3 OMT hits and 3 NE hits give OPENMAPTILES, while 2 OMT and
            // 4 NE give NATURAL_EARTH_BASE.
            omtHits >= 3 && omtHits >= neHits -> VectorSchema.OPENMAPTILES
            neHits >= 3 -> VectorSchema.NATURAL_EARTH_BASE
            CONTOUR_LAYER in set -> VectorSchema.CONTOUR
            else -> VectorSchema.GENERIC
        }
    }
}
