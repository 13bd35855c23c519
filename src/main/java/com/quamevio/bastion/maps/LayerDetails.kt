package com.quamevio.bastion.maps

/**
 * Builds short, human-readable descriptions of a layer from its
 * [MBTilesProvider.TileMeta]: surface model vs bare ground, vertical accuracy,
 * and the finest contour interval.
 */
object LayerDetails {

    /**
     * One-line summary of [meta], or null when there's nothing worth saying.
     * Fields are included only when present.
     */
    fun describe(meta: MBTilesProvider.TileMeta?): String? {
        meta ?: return null
        val bits = mutableListOf<String>()
        meta.dataSource?.let { bits += it }
        when (meta.surface) {
            "dsm" -> bits += "Surface model (incl. trees/buildings)"
            "dtm" -> bits += "Bare ground"
            else -> meta.surface?.let { bits += it }
        }
        meta.verticalAccuracyM?.let { bits += "±${trim(it)} m vertical" }
        meta.verticalDatum?.let { bits += it }
        // Uses the smallest interval across bands, e.g. bands of 10 and 2 m give "finest 2 m".
        meta.contourBands.minOfOrNull { it.intervalM }?.let { bits += "finest $it m" }
        meta.dataVersion?.let { bits += "data v$it" }
        // Null when no field is set; otherwise e.g. "Bare ground · ±0.5 m vertical".
        return bits.takeIf { it.isNotEmpty() }?.joinToString(" · ")
    }

    /** "z9–15" style zoom range, preferring file metadata then the DB index. */
    fun zoomRange(
        meta: MBTilesProvider.TileMeta?,
        dbMin: Int?,
        dbMax: Int?,
    ): String? {
        // Without any max zoom there is no range, even if a min is known; a missing min defaults
        // to 0.
        val max = meta?.maxZoom ?: dbMax ?: return null
        val min = meta?.minZoom ?: dbMin ?: 0
        return "z$min–$max"
    }

    /**
     * Whole values drop the decimal: 2.0 gives "2", 0.5 stays "0.5".
     */
    private fun trim(v: Double): String =
        if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()
}
