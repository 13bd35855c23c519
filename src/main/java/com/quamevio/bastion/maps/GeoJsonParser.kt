/*
 * Turns GeoJSON text into a flat list of placemarks inside a KmlParser.KmlDocument. parse
 * dispatches on the root "type". FeatureCollection and Feature roots go through parseFeature,
 * which reads the name and description from the properties. Any other root is treated as a bare
 * geometry. parseGeometry turns each geometry into point, line or polygon placemarks, decodes
 * positions through position, positions and outerRing, and drops parts that are too short. Every
 * helper appends to one list owned by the caller, so placemarks keep document order.
 */
package com.quamevio.bastion.maps

import java.io.IOException
import java.io.InputStream
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Parses GeoJSON into the shared [KmlParser.KmlDocument] tree.
 *
 * Malformed JSON surfaces as a [org.json.JSONException]; an unknown geometry
 * type is skipped.
 *
 * GeoJSON coordinates are `[longitude, latitude, (altitude)]` arrays, so this
 * parser has its own tiny position decoder.
 */
object GeoJsonParser {

    /**
     * Parse a GeoJSON string.
     *
     * @throws org.json.JSONException if [json] is not a valid JSON document.
     */
    @Throws(JSONException::class)
    fun parse(json: String): KmlParser.KmlDocument {
        // The JSONObject constructor also throws when the text is valid JSON but not an object,
        // such as a top-level array.
        val root = JSONObject(json)
        val placemarks = mutableListOf<KmlParser.Placemark>()
        // optString gives an empty string for a missing "type", so such a root falls to the else
        // branch, where parseGeometry matches no case and adds nothing.
        when (root.optString("type")) {
            "FeatureCollection" -> {
                // A collection without "features" yields an empty document rather than an error.
                val features = root.optJSONArray("features") ?: JSONArray()
                for (i in 0 until features.length()) {
                    // Entries that are not objects are skipped.
                    val feature = features.optJSONObject(i) ?: continue
                    parseFeature(feature, placemarks)
                }
            }
            "Feature" -> parseFeature(root, placemarks)
            else -> parseGeometry(root, name = null, description = null, out = placemarks)
        }
        // The document name is always null because no document-level title is read from GeoJSON.
        return KmlParser.KmlDocument(name = null, placemarks = placemarks)
    }

    /**
     * Parse GeoJSON from a raw stream, read as UTF-8. Closed on return.
     */
    @Throws(IOException::class, JSONException::class)
    fun parse(input: InputStream): KmlParser.KmlDocument =
        input.bufferedReader(Charsets.UTF_8).use { reader -> parse(reader.readText()) }

    private fun parseFeature(feature: JSONObject, out: MutableList<KmlParser.Placemark>) {
        val properties = feature.optJSONObject("properties")
        // optString returns an empty string for absent keys, and takeIf turns that into null, so
        // "title" is used only when "name" is missing or empty.
        val name = properties?.optString("name")?.takeIf { it.isNotEmpty() }
            ?: properties?.optString("title")?.takeIf { it.isNotEmpty() }
        val description = properties?.optString("description")?.takeIf { it.isNotEmpty() }
        // A feature without a geometry object produces no placemark, even though its properties
        // were read.
        val geometry = feature.optJSONObject("geometry") ?: return
        parseGeometry(geometry, name, description, out)
    }

    private fun parseGeometry(
        geometry: JSONObject,
        name: String?,
        description: String?,
        out: MutableList<KmlParser.Placemark>,
    ) {
        val coordinates = geometry.opt("coordinates")
        // A missing or non-array "coordinates" becomes null, which position and positions treat as
        // no data.
        val coordsArray = coordinates as? JSONArray
        // Multi-part geometries give one placemark per part, all sharing the feature's name and
        // description; a MultiPoint with three positions yields three POINT placemarks.
        when (geometry.optString("type")) {
            "Point" -> {
                val position = position(coordsArray) ?: return
                out.add(
                    KmlParser.Placemark(
                        name = name,
                        description = description,
                        type = KmlParser.GeometryType.POINT,
                        coordinates = listOf(position),
                    ),
                )
            }
            "MultiPoint" -> positions(coordsArray).forEach { position ->
                out.add(
                    KmlParser.Placemark(
                        name = name,
                        description = description,
                        type = KmlParser.GeometryType.POINT,
                        coordinates = listOf(position),
                    ),
                )
            }
            "LineString" -> {
                val positions = positions(coordsArray)
                // Invalid positions are dropped before this check, so [[0,0],[5]] keeps one
                // position and adds no line.
                if (positions.size >= 2) {
                    out.add(
                        KmlParser.Placemark(
                            name = name,
                            description = description,
                            type = KmlParser.GeometryType.LINESTRING,
                            coordinates = positions,
                        ),
                    )
                }
            }
            "MultiLineString" -> coordsArray?.forEachArray { lineArray ->
                val positions = positions(lineArray)
                if (positions.size >= 2) {
                    out.add(
                        KmlParser.Placemark(
                            name = name,
                            description = description,
                            type = KmlParser.GeometryType.LINESTRING,
                            coordinates = positions,
                        ),
                    )
                }
            }
            "Polygon" -> outerRing(coordsArray)?.let { ring ->
                if (ring.size >= 3) {
                    // The ring is kept as decoded, so a closed triangle ring of four positions,
                    // the last repeating the first, stays four coordinates.
                    out.add(
                        KmlParser.Placemark(
                            name = name,
                            description = description,
                            type = KmlParser.GeometryType.POLYGON,
                            coordinates = ring,
                        ),
                    )
                }
            }
            "MultiPolygon" -> coordsArray?.forEachArray { polygonArray ->
                val ring = outerRing(polygonArray)
                if (ring != null && ring.size >= 3) {
                    out.add(
                        KmlParser.Placemark(
                            name = name,
                            description = description,
                            type = KmlParser.GeometryType.POLYGON,
                            coordinates = ring,
                        ),
                    )
                }
            }
            "GeometryCollection" -> {
                // Members inherit the enclosing feature's name and description; nested collections
                // are handled by the recursive call.
                val members = geometry.optJSONArray("geometries") ?: return
                for (i in 0 until members.length()) {
                    val member = members.optJSONObject(i) ?: continue
                    parseGeometry(member, name, description, out)
                }
            }
            // Unknown geometry type — skip rather than throw.
        }
    }

    private fun position(array: JSONArray?): KmlParser.Coord? {
        // At least longitude and latitude are required, so a one-element array such as [5] is
        // rejected.
        if (array == null || array.length() < 2) return null
        val lng = array.optDouble(0, Double.NaN)
        val lat = array.optDouble(1, Double.NaN)
        // optDouble falls back to NaN when an entry cannot be read as a number, and such a
        // position is rejected.
        if (lng.isNaN() || lat.isNaN()) return null
        // A missing or non-numeric altitude defaults to 0.0, so [10.5, 47.2] becomes a coordinate
        // with longitude 10.5, latitude 47.2 and altitude 0.0.
        val alt = if (array.length() >= 3) array.optDouble(2, 0.0) else 0.0
        return KmlParser.Coord(lng, lat, alt)
    }

    private fun positions(array: JSONArray?): List<KmlParser.Coord> {
        if (array == null) return emptyList()
        val out = mutableListOf<KmlParser.Coord>()
        for (i in 0 until array.length()) {
            // optJSONArray yields null for non-array entries, and position rejects them, so a bad
            // position is skipped instead of failing the whole list.
            val position = position(array.optJSONArray(i))
            if (position != null) out.add(position)
        }
        return out
    }

    /**
     * GeoJSON polygon ring 0 is the outer ring; any inner rings (holes) are
     * ignored here.
     */
    private fun outerRing(polygonArray: JSONArray?): List<KmlParser.Coord>? {
        // If ring 0 is not an array, positions returns an empty list, which the callers'
        // three-position check then rejects.
        if (polygonArray == null || polygonArray.length() == 0) return null
        return positions(polygonArray.optJSONArray(0))
    }

    private inline fun JSONArray.forEachArray(block: (JSONArray) -> Unit) {
        for (i in 0 until length()) {
            // Elements that are not arrays are silently skipped.
            optJSONArray(i)?.let(block)
        }
    }
}
