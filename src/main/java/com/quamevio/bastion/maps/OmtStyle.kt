package com.quamevio.bastion.maps

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer

/**
 * Composes a MapLibre style from the bundled OpenMapTiles basemap theme plus one vector
 * source + layer set per MBTiles package. The theme supplies glyphs, sprite and the layer
 * stack; that stack is re-pointed at each installed pack's tiles by pkgId prefix.
 *
 * Source and layer ids come from [MBTilesProvider]; this file only assembles the JSON.
 */
object OmtStyle {

    /** One installed MBTiles package to render. */
    data class Pack(
        val pkgId: String,
        val filePath: String,
        val boundsJson: String?,
        val minZoom: Int?,
        /** When set, the pack's source uses a tile template with its maxzoom capped to this zoom.
         *  Null = the source points at the pack's mbtiles URL. */
        val lockZoom: Int? = null,
    )

    /** Asset path of the bundled theme (light = osm-bright, dark = osm-bright-dark). */
    fun assetPath(dark: Boolean): String =
        if (dark) "maps/omt/osm-bright-dark/style.json" else "maps/omt/osm-bright/style.json"

    /** Builds the MapLibre source JSON for a pack (either a locked-zoom tile source or a normal one). */
    internal fun sourceJson(pack: Pack): JSONObject {
        val lockZoom = pack.lockZoom
        // With a lock, maxzoom stops tile requests above that zoom, and deeper zooms overzoom the
        // last level's tiles.
        return if (lockZoom != null) {
            val source = JSONObject()
                .put("type", "vector")
                .put("tiles", JSONArray().put(MBTilesProvider.tileTemplate(pack.filePath, "pbf")))
                .put("maxzoom", lockZoom)
            if (pack.minZoom != null) source.put("minzoom", pack.minZoom)
            // Bounds are set only when they parse; otherwise the source has no bounds.
            LayerFocus.parse(pack.boundsJson)?.let { area ->
                source.put("bounds", JSONArray().put(area.west).put(area.south).put(area.east).put(area.north))
            }
            source
        } else {
            JSONObject()
                .put("type", "vector")
                .put("url", MBTilesProvider.mbtilesUrl(pack.filePath))
        }
    }


    /**
     * Paint values merged onto specific theme layers in [compose] when building each package's
     * layer copy. Keyed by the theme's base layer id.
     *
     * - `boundary-land-level-2` and `boundary-land-disputed`: a zoom ramp for the line width.
     * - `boundary-water`: thin, faint, dashed lines.
     */
    private val PAINT_TWEAKS: Map<String, String> = mapOf(
        "boundary-land-level-2" to
            """{"line-width":{"base":1,"stops":[[0,0.6],[4,1.2],[8,1.6],[12,2.5]]}}""",
        "boundary-land-disputed" to
            """{"line-width":{"base":1,"stops":[[0,0.6],[4,1.2],[8,1.6],[12,2.5]]}}""",
        "boundary-water" to
            """{"line-width":{"base":1,"stops":[[4,0.6],[12,1.2]]},"line-opacity":0.45,"line-dasharray":[3,3]}""",
    )

    /**
     * OpenMapTiles source layers whose symbol layers get their `text-field` replaced by
     * [MapLabelLanguage]'s expression in [applyLabelFields].
     */
    private val NAME_LAYERS = setOf(
        "place",
        "transportation_name",
        "water_name",
        "poi",
        "mountain_peak",
        "aerodrome_label",
        "housenumber",
    )

    /** Id suffix of a pack's coverage source and coverage fill layer. */
    const val COVERAGE_SUFFIX = "-coverage"

    /** Layer id of a pack's [COVERAGE_SUFFIX] fill for [pkgId]. */
    fun coverageLayerId(pkgId: String): String = MBTilesProvider.layerId(pkgId) + COVERAGE_SUFFIX

    /** Loads the bundled theme for [dark] and returns the composed style. */
    fun composed(context: Context, dark: Boolean, packs: List<Pack>, oceanHex: String): String {
        // use closes the reader once the whole asset is read.
        val asset = context.assets.open(assetPath(dark)).bufferedReader()
            .use { it.readText() }
        return compose(asset, packs, oceanHex)
    }

    /**
     * @param themeStyleJson the bundled OpenMapTiles theme as loaded from
     *  assets maps/omt/<name>/style.json
     * @param packs installed packs to render
     * @param oceanHex colour of the ocean background layer
     */
    fun compose(themeStyleJson: String, packs: List<Pack>, oceanHex: String): String {
        val theme = JSONObject(themeStyleJson)
        val themeLayers = theme.getJSONArray("layers")
        val layerList = (0 until themeLayers.length()).map { themeLayers.getJSONObject(it) }
        // The theme background's colour becomes the land fill, since the theme background itself
        // is replaced by the ocean layer.
        val landColor = layerList.firstOrNull { it.optString("type") == "background" }
            ?.optJSONObject("paint")?.opt("background-color") ?: "#f8f4f0"

        val sources = JSONObject()
        val layers = JSONArray()
        // Symbol (label/icon) layers are emitted after every pack's other layers, so other packs'
        // fills don't paint over their labels.
        val symbolLayers = mutableListOf<JSONObject>()

        // Ocean background.
        layers.put(
            JSONObject()
                .put("id", "background")
                .put("type", "background")
                .put("paint", JSONObject().put("background-color", oceanHex)),
        )

        for (pack in packs) {
            val srcId = MBTilesProvider.sourceId(pack.pkgId)
            // The coverage source shares the pack's source id plus the suffix, matching how
            // coverageLayerId derives the fill's id.
            val coverageSrcId = srcId + COVERAGE_SUFFIX
            sources.put(srcId, sourceJson(pack))
            // Coverage source: a geojson rectangle of the pack's bounds, filled below with the
            // theme's land colour.
            sources.put(coverageSrcId, JSONObject()
                .put("type", "geojson")
                .put("data", boundsPolygon(pack.boundsJson)))
            val fill = JSONObject()
                .put("id", coverageLayerId(pack.pkgId))
                .put("type", "fill")
                .put("source", coverageSrcId)
            // A null or 0 minZoom leaves the fill visible at every zoom; otherwise it appears from
            // the same zoom as the pack.
            if (pack.minZoom != null && pack.minZoom > 0) fill.put("minzoom", pack.minZoom)
            fill.put("paint", JSONObject().put("fill-color", landColor).put("fill-antialias", false))
            layers.put(fill)

            // Every non-background theme layer is copied once per pack, so 3 packs with 100 such
            // layers give 300 copies, plus 3 coverage fills and the ocean background.
            for (i in 0 until themeLayers.length()) {
                val src = themeLayers.getJSONObject(i)
                val type = src.optString("type")
                if (type == "background") continue // we emit our own ocean background above
                val id = src.getString("id")

                // Deep copy through a string round trip, so edits to one pack's copy never leak
                // into the shared theme layer reused for the next pack.
                val copy = JSONObject(src.toString())
                // Prefixing with the pack's layer id keeps ids unique when the same theme layer is
                // copied once per pack.
                copy.put("id", MBTilesProvider.layerId(pack.pkgId) + "-" + id)
                // Re-point the layer to this pack's source.
                if (copy.has("source")) copy.put("source", srcId)
                // Treat features missing `intermittent` as perennial.
                copy.optJSONArray("filter")?.let { copy.put("filter", missingIntermittentIsPerennial(it)) }
                // Merge in the per-layer paint tweaks.
                PAINT_TWEAKS[src.getString("id")]?.let { tweak ->
                    val paint = copy.optJSONObject("paint") ?: JSONObject().also { copy.put("paint", it) }
                    // Patch keys overwrite the same keys in the copy's paint; other paint keys are
                    // kept.
                    JSONObject(tweak).let { patch ->
                        patch.keys().forEach { k -> paint.put(k, patch.get(k)) }
                    }
                }

                // Symbol layers are held back and appended after the loop, so a later pack's fills
                // cannot cover an earlier pack's labels.
                if (copy.optString("type") == "symbol") symbolLayers.add(copy) else layers.put(copy)
            }
        }
        symbolLayers.forEach { layers.put(it) } // labels/icons above every pack's layers

        val glyphs = theme.optString("glyphs")
        // An empty sprite is left out of the style entirely.
        val sprite = theme.optString("sprite").takeIf { it.isNotEmpty() }
        return JSONObject()
            .put("version", 8)
            .put("name", "bastion-offline-base")
            .put("glyphs", glyphs)
            .also { s -> if (sprite != null) s.put("sprite", sprite) }
            .put("sources", sources)
            .put("layers", layers)
            .toString()
    }

    /**
     * A GeoJSON Feature for the pack's `bounds` (`[minLon, minLat, maxLon, maxLat]`), used as the
     * coverage fill's source. Missing or invalid bounds fall back to the whole world. Latitudes are
     * clamped to Web-Mercator's limit so the ring stays a valid polygon.
     */
    private fun boundsPolygon(boundsJson: String?): JSONObject {
        // Null, unparsable or non-four-entry bounds all yield null here and fall back to the whole
        // world.
        val a = runCatching { JSONArray(boundsJson) }.getOrNull()?.takeIf { it.length() == 4 }
        val minLon = a?.getDouble(0) ?: -180.0
        // Clamping keeps poles out of the ring, e.g. a latitude of 90 becomes 85.0511.
        val minLat = (a?.getDouble(1) ?: -MAX_LAT).coerceIn(-MAX_LAT, MAX_LAT)
        val maxLon = a?.getDouble(2) ?: 180.0
        val maxLat = (a?.getDouble(3) ?: MAX_LAT).coerceIn(-MAX_LAT, MAX_LAT)
        val ring = JSONArray()
        // The ring repeats its first point to close it. Bounds [5,45,10,50] give
        // (5,45),(10,45),(10,50),(5,50),(5,45).
        listOf(minLon to minLat, maxLon to minLat, maxLon to maxLat, minLon to maxLat, minLon to minLat)
            .forEach { (lon, lat) -> ring.put(JSONArray().put(lon).put(lat)) }
        return JSONObject()
            .put("type", "Feature")
            .put("properties", JSONObject())
            .put("geometry", JSONObject().put("type", "Polygon").put("coordinates", JSONArray().put(ring)))
    }

    private const val MAX_LAT = 85.0511 // Web-Mercator latitude limit

    /**
     * Rewrites the legacy filter `["==", "intermittent", 0]` to `["!=", "intermittent", 1]`, so
     * features without an `intermittent` field count as perennial. Nested filter arrays are
     * rewritten recursively; everything else is copied unchanged.
     */
    internal fun missingIntermittentIsPerennial(filter: JSONArray): JSONArray {
        // Numeric 0 matches whether stored as an int or a double, since the value is read as a
        // Number.
        if (filter.length() == 3 &&
            filter.opt(0) == "==" &&
            filter.opt(1) == "intermittent" &&
            (filter.opt(2) as? Number)?.toInt() == 0
        ) {
            return JSONArray()
                .put("!=")
                .put("intermittent")
                .put(1) // missing field passes
        }
        return JSONArray().also { out ->
            for (i in 0 until filter.length()) {
                val v = filter.get(i)
                // Nested filters are rebuilt too, so ["all", ["==","intermittent",0], …] gets its
                // inner clause rewritten.
                out.put(if (v is JSONArray) missingIntermittentIsPerennial(v) else v)
            }
        }
    }

    /** Sets the `text-field` of every symbol layer on a [NAME_LAYERS] source layer to
     *  [MapLabelLanguage]'s expression. Failures on single layers are ignored. */
    fun applyLabelFields(style: Style) {
        style.layers.filterIsInstance<SymbolLayer>().forEach { layer ->
            val source = runCatching { layer.sourceLayer }.getOrNull()
            if (source.isNullOrBlank() || source !in NAME_LAYERS) return@forEach
            // Shield layers carry the highway `ref`, not a name — never substitute a language.
            val field = if ("shield" in layer.id) Expression.get("ref") else MapLabelLanguage.expression()
            // Errors are swallowed per layer so one failing layer does not stop the rest.
            runCatching { layer.setProperties(PropertyFactory.textField(field)) }
        }
    }
}
