/*
 * Turns a layer's annotation rows into a GeoJSON FeatureCollection string and hands it to another
 * app through the system share sheet. geoJson parses each row's stored geometry, adds both
 * simplestyle colour hints and the row's own fields as properties, then puts the layer name on the
 * collection. shareLayer writes that text into the cache's exports directory and sends a
 * FileProvider URI with a read grant, returning whether the chooser was launched.
 */
package com.quamevio.bastion.maps

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.FileProvider
import com.google.gson.JsonObject
import com.quamevio.bastion.database.AnnotationEntity
import com.quamevio.bastion.ui.theme.CategorySwatch
import java.io.File
import org.json.JSONObject
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Geometry
import org.maplibre.geojson.LineString
import org.maplibre.geojson.MultiLineString
import org.maplibre.geojson.MultiPolygon
import org.maplibre.geojson.Point
import org.maplibre.geojson.Polygon

object AnnotationExporter {

    /** Serialize a layer's annotations to a GeoJSON FeatureCollection, with the layer name
     *  carried on the collection. Annotations whose geometry can't be parsed are skipped. */
    fun geoJson(layerName: String, items: List<AnnotationEntity>): String {
        // Rows whose geometry parses to null are dropped, so the collection may hold fewer
        // features than there are items.
        val features = items.mapNotNull { ann ->
            val geometry = parseGeometry(ann.geometryJson) ?: return@mapNotNull null
            val props = JsonObject().apply {
                addProperty("name", ann.displayName())
                if (ann.notes.isNotBlank()) addProperty("description", ann.notes)
                // `marker-color`/`stroke`/`fill` are the simplestyle hints external tools use.
                colorHex(ann.colorToken)?.let {
                    addProperty("marker-color", it); addProperty("stroke", it); addProperty("fill", it)
                }
                // Raw fields are written alongside the hints, so notes is present even when blank,
                // while description is not.
                addProperty("id", ann.id); addProperty("layerId", ann.layerId); addProperty("type", ann.type)
                addProperty("notes", ann.notes)
                ann.colorToken?.let { addProperty("color", it) }
                ann.icon?.let { addProperty("icon", it) }
                ann.aorTag?.let { addProperty("aorTag", it) }
            }
            Feature.fromGeometry(geometry, props)
        }
        val json = FeatureCollection.fromFeatures(features).toJson()
        // If the serialized collection can't be reparsed to add the name, the unnamed JSON is
        // returned instead.
        return runCatching { JSONObject(json).put("name", layerName).toString() }.getOrDefault(json)
    }

    fun shareLayer(context: Context, layerName: String, items: List<AnnotationEntity>): Boolean =
        shareFile(context, layerName, "geojson", "application/geo+json", geoJson(layerName, items))

    /**
     * Blank notes fall back to the type with only its first letter capitalised, e.g. POLYGON
     * becomes Polygon.
     */
    private fun AnnotationEntity.displayName(): String = notes.ifBlank {
        type.lowercase().replaceFirstChar { it.uppercase() }
    }

    /** `#RRGGBB` for a category colour token, for the `marker-color`/`stroke` hints (null when the token
     *  is null or unknown). */
    private fun colorHex(token: String?): String? {
        if (token == null) return null
        val swatch = CategorySwatch.fromToken(token) ?: return null
        // Masking drops the alpha byte, so an ARGB value of 0xFF3366CC formats as #3366CC.
        return "#%06X".format(swatch.color.toArgb() and 0xFFFFFF)
    }

    private fun parseGeometry(geometryJson: String): Geometry? = runCatching {
        // The type field picks the parser; any other type, such as GeometryCollection, or
        // malformed JSON yields null.
        when (JSONObject(geometryJson).optString("type")) {
            "Point" -> Point.fromJson(geometryJson)
            "LineString" -> LineString.fromJson(geometryJson)
            "Polygon" -> Polygon.fromJson(geometryJson)
            "MultiLineString" -> MultiLineString.fromJson(geometryJson)
            "MultiPolygon" -> MultiPolygon.fromJson(geometryJson)
            else -> null
        }
    }.getOrNull()

    private fun shareFile(
        context: Context, baseName: String, extension: String, mimeType: String, content: String,
    ): Boolean = try {
        val dir = File(context.cacheDir, "exports").apply { mkdirs() }
        // Runs of other characters become one underscore, so 'Ops / North' gives Ops_North; an
        // empty result falls back to layer, and a later export with the same name overwrites the
        // file.
        val safe = baseName.replace(Regex("[^A-Za-z0-9._-]+"), "_").trim('_').take(48).ifBlank { "layer" }
        val file = File(dir, "$safe.$extension").apply { writeText(content) }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = mimeType
            putExtra(Intent.EXTRA_STREAM, uri)
            // ClipData so the read grant reaches the chosen target.
            clipData = ClipData.newRawUri(baseName, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // NEW_TASK lets the chooser start from a non-Activity context; any exception from writing,
        // URI lookup or launching makes the call return false.
        val chooser = Intent.createChooser(send, "Export $extension").apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        context.startActivity(chooser)
        true
    } catch (e: Exception) {
        false
    }
}
