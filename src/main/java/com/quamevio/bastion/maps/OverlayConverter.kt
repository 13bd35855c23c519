package com.quamevio.bastion.maps

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Converts a parsed `.kml`/`.kmz` document (see [KmlParser]) into the
 * [AnnotationSyncArtifact.Parsed] shape.
 *
 * `geometry_json` is GeoJSON: `Point` → `[lng, lat]`; `LineString` → array
 * of `[lng, lat]`; `Polygon` → array of linear rings (a single, explicitly
 * closed outer ring). A placemark's color is resolved to the nearest
 * palette entry by squared RGB distance and stored by its name.
 *
 * Stable IDs: deterministic UUIDs are derived from a caller-supplied
 * content key plus each placemark's document-order index, so converting
 * the same content again yields the same layer and object UUIDs.
 */
object OverlayConverter {

    /** Cap on objects converted per import. */
    const val MAX_OBJECTS = 2000

    /** Content-derived layer UUID (see class docs). */
    fun layerId(contentKey: String): String = stableId("bastion-overlay-layer:$contentKey")

    sealed interface Result {
        /**
         * @param layer the converted layer and its objects; [skipped] counts
         * placemarks without a usable geometry.
         */
        data class Converted(val layer: AnnotationSyncArtifact.Parsed, val skipped: Int) : Result
        data object Empty : Result
        data class TooLarge(val count: Int) : Result
    }

    /**
     * @param contentKey stable identity for the source content (see class
     * docs). [layerName] is used as the layer's name unless it is blank, in
     * which case the document's own name (or "Converted layer") is used.
     */
    fun convert(
        doc: KmlParser.KmlDocument,
        contentKey: String,
        layerName: String,
        aorTag: String?,
        palette: List<Pair<String, Int>>,
    ): Result {
        // The index counts every placemark, including skipped ones, so an object's UUID depends on
        // its position in the source document and not on how many earlier placemarks converted.
        val objects = doc.placemarks.mapIndexedNotNull { index, placemark ->
            val (type, geometryJson) = geometryOf(placemark) ?: return@mapIndexedNotNull null
            AnnotationSyncArtifact.ParsedObject(
                id = stableId("bastion-overlay-object:$contentKey:$index"),
                type = type,
                geometryJson = geometryJson,
                notes = notesOf(placemark),
                colorToken = placemark.colorArgb?.let { nearest(it, palette) },
                icon = null,
                aorTag = aorTag,
            )
        }
        // An empty result takes precedence over the size cap.
        if (objects.isEmpty()) return Result.Empty
        // The cap applies to usable objects, so a document with more than MAX_OBJECTS placemarks
        // still converts if enough of them are skipped.
        if (objects.size > MAX_OBJECTS) return Result.TooLarge(objects.size)

        val layer = AnnotationSyncArtifact.ParsedLayer(
            layerId(contentKey),
            layerName.ifBlank { doc.name?.takeIf { it.isNotBlank() } ?: "Converted layer" },
            null,
            aorTag,
        )
        return Result.Converted(
            AnnotationSyncArtifact.Parsed(layer, objects),
            skipped = doc.placemarks.size - objects.size,
        )
    }

    private fun geometryOfPos(coord: KmlParser.Coord): JSONArray = JSONArray().put(coord.lng).put(coord.lat)

    private fun geometryOfLine(coords: List<KmlParser.Coord>): JSONArray =
        JSONArray().apply { coords.forEach { put(geometryOfPos(it)) } }

    /** (annotation type, geometry_json) for one placemark, null if it has
     *  too few points to form a valid geometry (e.g. a one-point "line"). */
    private fun geometryOf(p: KmlParser.Placemark): Pair<String, String>? = when (p.type) {
        // Only the first coordinate is used, and a point with no coordinates is skipped.
        KmlParser.GeometryType.POINT -> p.coordinates.firstOrNull()?.let { c ->
            "PIN" to JSONObject()
                .put("type", "Point")
                .put("coordinates", geometryOfPos(c))
                .toString()
        }
        KmlParser.GeometryType.LINESTRING -> p.coordinates.takeIf { it.size >= 2 }?.let { coords ->
            "ROUTE" to JSONObject()
                .put("type", "LineString")
                .put("coordinates", geometryOfLine(coords))
                .toString()
        }
        KmlParser.GeometryType.POLYGON -> {
            // Drop the closing vertex if the ring is already closed, require
            // at least three distinct vertices, then close the ring explicitly.
            val ring = if (p.coordinates.size > 1 && p.coordinates.first() == p.coordinates.last())
                p.coordinates.dropLast(1) else p.coordinates
            ring.takeIf { it.size >= 3 }?.let { points ->
                "POLYGON" to JSONObject()
                    .put("type", "Polygon")
                    .put("coordinates", JSONArray().put(geometryOfLine(points + points.first())))
                    .toString()
            }
        }
    }

    private fun notesOf(p: KmlParser.Placemark): String {
        // Blank or missing names become "" and are then dropped by the filter below.
        val name = p.name?.trim().orEmpty()
        val body = p.description?.let(::plainText)
        // distinct() keeps a description identical to the name from being repeated. With neither
        // present, the notes are "".
        return listOf(name, body).filter { it.isNullOrEmpty().not() }.distinct().joinToString("\n")
    }

    /** Reduces an HTML description to plain text: line-break and block-end
     *  tags become newlines, other tags are stripped, a few entities are
     *  decoded, and lines are trimmed with empty ones dropped. */
    private fun plainText(html: String): String =
        html
            .replace(Regex("(?i)<br\\s*/?>|</p>|</div>|</tr>"), "\n")
            .replace(Regex("<[^>]+>"), "")
            .replace("&nbsp;", " ")
            .replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .lines()
            .map(String::trim)
            .filter(String::isNotEmpty)
            .joinToString("\n")

    /** Name of the palette entry closest to [argb] by squared RGB distance
     *  (alpha ignored); the first entry wins ties. */
    private fun nearest(argb: Int, palette: List<Pair<String, Int>>): String? {
        val r = (argb shr 16) and 0xff
        val g = (argb shr 8) and 0xff
        val b = argb and 0xff
        // An empty palette yields null, so the border color is unset. The largest distance is 3 ×
        // 255² = 195075, well within Int.
        return palette.minByOrNull { (_, color) ->
            val dr = r - ((color shr 16) and 0xff)
            val dg = g - ((color shr 8) and 0xff)
            val db = b - (color and 0xff)
            dr * dr + dg * dg + db * db
        }?.first
    }

    /**
     * Version 3 (MD5 name-based) UUID, so the same seed always yields the same UUID.
     */
    private fun stableId(seed: String): String =
        UUID.nameUUIDFromBytes(seed.toByteArray(Charsets.UTF_8)).toString()
}
