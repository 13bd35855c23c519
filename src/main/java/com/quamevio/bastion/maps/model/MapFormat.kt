/*
 * Maps a file name's extension, case-insensitively, to the first format listing it, or maps a
 * stored enum name back to its format; both return null when nothing matches.
 */
package com.quamevio.bastion.maps.model

/**
 * Map file formats, each with the file extensions it is recognized by.
 */
enum class MapFormat(val label: String, val extensions: List<String>) {
    MBTILES("MBTiles", listOf("mbtiles")),
    OSMDROID("ATAK tile cache", listOf("sqlite", "db")),
    KMZ("KMZ overlay", listOf("kmz")),
    KML("KML overlay", listOf("kml")),
    GEOJSON("GeoJSON overlay", listOf("geojson")),
    COT("CoT", listOf("cot")),
    GEOTIFF("GeoTIFF", listOf("tif", "tiff", "geotiff"));

    companion object {
        fun fromFileName(name: String): MapFormat? {
            // Only the text after the last dot counts, so "Area.Tiles.MBTILES" gives "mbtiles". A
            // name with no dot, or ending in a dot, yields an empty extension and returns null.
            val ext = name.substringAfterLast('.', "").lowercase()
            if (ext.isEmpty()) return null
            return entries.firstOrNull { ext in it.extensions }
        }

        /**
         * Exact, case-sensitive match on the constant name, such as "GEOTIFF"; a null or unknown
         * name returns null.
         */
        fun fromName(name: String?): MapFormat? =
            entries.firstOrNull { it.name == name }
    }
}
