package com.quamevio.bastion.maps

import android.database.sqlite.SQLiteDatabase
import androidx.compose.runtime.Immutable
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.HillshadeLayer
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.RasterLayer
import org.maplibre.android.style.sources.RasterDemSource
import org.maplibre.android.style.sources.RasterSource
import org.maplibre.android.style.sources.Source
import org.maplibre.android.style.sources.TileSet
import org.maplibre.android.style.sources.VectorSource

/**
 * Reads an MBTiles package's `metadata` table and puts the package on a MapLibre [Style]: raster
 * tiles as a raster layer, terrain (raster-dem) as hillshade, vector tiles as plain fill/line/point
 * layers per vector layer. OpenMapTiles packs are drawn by [OmtStyle] instead.
 *
 * Metadata keys read: the MBTiles ones (`format`, `bounds`, `minzoom`, `maxzoom`, `attribution`,
 * `json` with `vector_layers`) plus `encoding` (terrain-RGB), `requested_bounds`, `data_source`,
 * `surface`, `vertical_accuracy_m`, `vertical_datum`, `data_version` and `contour_bands`
 * (JSON `[{"minzoom":…,"interval":…}]`).
 */
class MBTilesProvider {

    /** One contour band: lines every [intervalM] metres from [minZoom] on. */
    @Immutable
    data class ContourBandSpec(val minZoom: Int, val intervalM: Int)

    @Immutable
    data class TileMeta(
        /** Tile format: "pbf", "png", "jpg", "webp". */
        val format: String,
        val minZoom: Int?,
        val maxZoom: Int?,
        /** `[west,south,east,north]` JSON, or null. */
        val boundsJson: String?,
        val requestedBoundsJson: String?,
        val coversWorld: Boolean,
        val schema: VectorSchema,
        val vectorLayers: List<String>,
        val isTerrainDem: Boolean,
        /** Edge of one tile in pixels (256 or 512). */
        val tileSize: Int,
        val attribution: String?,
        val dataSource: String?,
        val surface: String?,
        val verticalAccuracyM: Double?,
        val verticalDatum: String?,
        val contourBands: List<ContourBandSpec>,
        val dataVersion: String?,
        val labelLanguages: Set<String>,
    ) {
        val isVector: Boolean get() = format == "pbf" || format == "mvt"
    }

    /** The package's metadata, or null when [path] is not a readable MBTiles file. */
    fun readMetadata(path: String): TileMeta? {
        if (!File(path).isFile) return null
        return try {
            SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                val m = HashMap<String, String>()
                db.rawQuery("SELECT name, value FROM metadata", null).use { c ->
                    while (c.moveToNext()) c.getString(0)?.let { k -> c.getString(1)?.let { m[k.lowercase()] = it } }
                }
                val format = (m["format"] ?: "png").lowercase()
                var minZoom = m["minzoom"]?.trim()?.toIntOrNull()
                var maxZoom = m["maxzoom"]?.trim()?.toIntOrNull()
                if (minZoom == null || maxZoom == null) {
                    db.rawQuery("SELECT MIN(zoom_level), MAX(zoom_level) FROM tiles", null).use { c ->
                        if (c.moveToFirst() && !c.isNull(0)) {
                            if (minZoom == null) minZoom = c.getInt(0)
                            if (maxZoom == null) maxZoom = c.getInt(1)
                        }
                    }
                }
                val vectorLayers = mutableListOf<String>()
                val fields = mutableListOf<String>()
                m["json"]?.let { json ->
                    runCatching {
                        val arr = JSONObject(json).optJSONArray("vector_layers") ?: JSONArray()
                        for (i in 0 until arr.length()) {
                            val vl = arr.optJSONObject(i) ?: continue
                            vl.optString("id").takeIf { it.isNotEmpty() }?.let { vectorLayers += it }
                            vl.optJSONObject("fields")?.keys()?.forEach { fields += it }
                        }
                    }
                }
                val vector = format == "pbf" || format == "mvt"
                val dem = !vector && m["encoding"] != null
                val tileSize = when {
                    vector || format != "png" -> if (vector) 512 else 256
                    else -> db.rawQuery("SELECT tile_data FROM tiles LIMIT 1", null).use { c ->
                        if (c.moveToFirst()) TileImage.pngWidth(c.getBlob(0)) else null
                    }?.takeIf { it == 256 || it == 512 } ?: 256
                }
                TileMeta(
                    format = format,
                    minZoom = minZoom,
                    maxZoom = maxZoom,
                    boundsJson = boundsJson(m["bounds"]),
                    requestedBoundsJson = boundsJson(m["requested_bounds"]),
                    coversWorld = WorldCoverage.fromBounds(m["bounds"], minZoom) == true,
                    schema = if (vector) VectorSchemaDetector.classify(vectorLayers) else VectorSchema.GENERIC,
                    vectorLayers = vectorLayers,
                    isTerrainDem = dem,
                    tileSize = tileSize,
                    attribution = m["attribution"]?.takeIf { it.isNotBlank() },
                    dataSource = m["data_source"]?.takeIf { it.isNotBlank() },
                    surface = m["surface"]?.takeIf { it.isNotBlank() },
                    verticalAccuracyM = m["vertical_accuracy_m"]?.toDoubleOrNull(),
                    verticalDatum = m["vertical_datum"]?.takeIf { it.isNotBlank() },
                    contourBands = contourBands(m["contour_bands"]),
                    dataVersion = m["data_version"]?.takeIf { it.isNotBlank() },
                    labelLanguages = MapLabelLanguage.languagesIn(fields),
                )
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Adds the package's source and layers below [belowLayerId] (on top when that layer is not on
     * the style). [maxZoomClamp] caps the source's zoom, so deeper zooms overzoom that level.
     * Idempotent: a package already on the style is left as it is.
     */
    fun addToStyle(
        style: Style,
        pkgId: String,
        path: String,
        meta: TileMeta,
        opacity: Float,
        belowLayerId: String?,
        darkMap: Boolean,
        maxZoomClamp: Int?,
    ) {
        val srcId = sourceId(pkgId)
        if (style.getSource(srcId) != null) return
        val ext = if (meta.isVector) "pbf" else meta.format
        val tileSet = maxZoomClamp?.let { clamp ->
            TileSet("2.2.0", tileTemplate(path, ext)).apply {
                meta.minZoom?.let { minZoom = it.toFloat() }
                maxZoom = clamp.toFloat()
                LayerFocus.parse(meta.boundsJson)?.let { setBounds(it.west.toFloat(), it.south.toFloat(), it.east.toFloat(), it.north.toFloat()) }
            }
        }
        val url = mbtilesUrl(path)
        val source: Source
        val layers: List<Layer>
        when {
            meta.isTerrainDem -> {
                source = tileSet?.let { RasterDemSource(srcId, it, meta.tileSize) } ?: RasterDemSource(srcId, url, meta.tileSize)
                layers = listOf(
                    HillshadeLayer(layerId(pkgId), srcId).withProperties(
                        PropertyFactory.hillshadeExaggeration(0.5f * opacity),
                        PropertyFactory.hillshadeShadowColor(if (darkMap) 0xFF000000.toInt() else 0xFF473B24.toInt()),
                        PropertyFactory.hillshadeHighlightColor(if (darkMap) 0xFF5A5A5A.toInt() else 0xFFFFFFFF.toInt()),
                    ),
                )
            }
            !meta.isVector -> {
                source = tileSet?.let { RasterSource(srcId, it, meta.tileSize) } ?: RasterSource(srcId, url, meta.tileSize)
                layers = listOf(RasterLayer(layerId(pkgId), srcId).withProperties(PropertyFactory.rasterOpacity(opacity)))
            }
            else -> {
                source = tileSet?.let { VectorSource(srcId, it) } ?: VectorSource(srcId, url)
                val line = if (darkMap) 0xFFB0B8C0.toInt() else 0xFF5A6470.toInt()
                val fill = if (darkMap) 0xFF3A4450.toInt() else 0xFFD8DCD0.toInt()
                val type = Expression.geometryType()
                layers = meta.vectorLayers.flatMap { vl ->
                    val base = layerId(pkgId) + "-" + vl
                    listOf(
                        FillLayer("$base-fill", srcId).withSourceLayer(vl)
                            .withFilter(Expression.eq(type, Expression.literal("Polygon")))
                            .withProperties(PropertyFactory.fillColor(fill), PropertyFactory.fillOpacity(0.5f * opacity)),
                        LineLayer("$base-line", srcId).withSourceLayer(vl)
                            .withProperties(PropertyFactory.lineColor(line), PropertyFactory.lineWidth(1f), PropertyFactory.lineOpacity(opacity)),
                        CircleLayer("$base-point", srcId).withSourceLayer(vl)
                            .withFilter(Expression.eq(type, Expression.literal("Point")))
                            .withProperties(PropertyFactory.circleColor(line), PropertyFactory.circleRadius(2.5f), PropertyFactory.circleOpacity(opacity)),
                    )
                }
            }
        }
        style.addSource(source)
        val anchor = belowLayerId?.takeIf { style.getLayer(it) != null }
        layers.forEach { if (anchor != null) style.addLayerBelow(it, anchor) else style.addLayer(it) }
    }

    /** Removes every layer drawn from the package's source, then the source. */
    fun removeFromStyle(style: Style, pkgId: String) {
        val srcId = sourceId(pkgId)
        style.layers.filter { it.sourceId == srcId }.forEach { style.removeLayer(it) }
        style.removeSource(srcId)
    }

    companion object {
        fun sourceId(pkgId: String): String = "mbtiles-src-$pkgId"
        fun layerId(pkgId: String): String = "mbtiles-$pkgId"

        /** The renderer's URL for a whole MBTiles file. */
        fun mbtilesUrl(path: String): String = "mbtiles://$path"

        /** A tile URL template into the file, for sources whose zoom range is set by the caller. */
        fun tileTemplate(path: String, ext: String): String = "mbtiles://$path?tile={z}/{x}/{y}.$ext"

        /** "w,s,e,n" → `[w,s,e,n]` JSON; null unless four numbers. */
        private fun boundsJson(csv: String?): String? {
            val b = csv?.split(",")?.mapNotNull { it.trim().toDoubleOrNull() }?.takeIf { it.size == 4 } ?: return null
            return JSONArray().apply { b.forEach { put(it) } }.toString()
        }

        private fun contourBands(json: String?): List<ContourBandSpec> = runCatching {
            val arr = JSONArray(json ?: return emptyList())
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val interval = o.optInt("interval", 0).takeIf { it > 0 } ?: return@mapNotNull null
                ContourBandSpec(o.optInt("minzoom", 0), interval)
            }.sortedWith(ContourBandMinZoomComparator())
        }.getOrDefault(emptyList())
    }
}
