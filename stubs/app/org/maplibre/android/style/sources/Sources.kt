// Stand-in for MapLibre Native Android's style sources (org.maplibre.android.style.sources): a source
// keeps its id and what it was given (URL or tile set, GeoJSON data); nothing is fetched or drawn.
package org.maplibre.android.style.sources

import org.json.JSONObject
import org.maplibre.android.style.expressions.Expression
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection

abstract class Source internal constructor(val id: String) {
    companion object {
        /**
         * GeoJSON data given as a URL string is passed to setGeoJson and fails to parse as JSON
         * here, where MapLibre fetches the URL. Other types, such as image, become an
         * UnknownSource.
         */
        internal fun fromJson(id: String, o: JSONObject): Source = when (o.optString("type")) {
            "geojson" -> GeoJsonSource(id, o.opt("data")?.toString() ?: """{"type":"FeatureCollection","features":[]}""")
            "vector" -> VectorSource(id, o.optString("url"))
            "raster" -> RasterSource(id, o.optString("url"), o.optInt("tileSize", 512))
            "raster-dem" -> RasterDemSource(id, o.optString("url"), o.optInt("tileSize", 512))
            else -> UnknownSource(id)
        }
    }
}

class UnknownSource internal constructor(id: String) : Source(id)

class GeoJsonSource(id: String) : Source(id) {
    private var data: FeatureCollection = FeatureCollection.fromFeatures(emptyList<Feature>())

    constructor(id: String, features: FeatureCollection) : this(id) { setGeoJson(features) }
    constructor(id: String, geoJson: String) : this(id) { setGeoJson(geoJson) }

    fun setGeoJson(features: FeatureCollection) { data = features }
    fun setGeoJson(feature: Feature) { data = FeatureCollection.fromFeature(feature) }

    /** Accepts a FeatureCollection, a Feature or a bare geometry. */
    fun setGeoJson(json: String) {
        data = when (JSONObject(json).optString("type")) {
            "FeatureCollection" -> FeatureCollection.fromJson(json)
            "Feature" -> FeatureCollection.fromFeature(Feature.fromJson(json))
            else -> FeatureCollection.fromFeature(Feature.fromJson("""{"type":"Feature","properties":{},"geometry":$json}"""))
        }
    }

    /** The source's features; a filter is not evaluated here (every feature is returned). */
    fun querySourceFeatures(filter: Expression?): List<Feature> = data.features().orEmpty()
}

class TileSet(val tilejson: String, vararg tiles: String) {
    val tiles: List<String> = tiles.toList()
    var minZoom: Float = 0f
    var maxZoom: Float = 22f
    var attribution: String? = null
    var bounds: List<Float>? = null
    var encoding: String? = null

    fun setBounds(west: Float, south: Float, east: Float, north: Float) { bounds = listOf(west, south, east, north) }
}

class VectorSource : Source {
    val uri: String?
    val tileSet: TileSet?
    constructor(id: String, uri: String) : super(id) { this.uri = uri; tileSet = null }
    constructor(id: String, tileSet: TileSet) : super(id) { uri = null; this.tileSet = tileSet }
}

class RasterSource : Source {
    val uri: String?
    val tileSet: TileSet?
    val tileSize: Int
    constructor(id: String, uri: String, tileSize: Int = 512) : super(id) { this.uri = uri; tileSet = null; this.tileSize = tileSize }
    constructor(id: String, tileSet: TileSet, tileSize: Int = 512) : super(id) { uri = null; this.tileSet = tileSet; this.tileSize = tileSize }
}

class RasterDemSource : Source {
    val uri: String?
    val tileSet: TileSet?
    val tileSize: Int
    constructor(id: String, uri: String, tileSize: Int = 512) : super(id) { this.uri = uri; tileSet = null; this.tileSize = tileSize }
    constructor(id: String, tileSet: TileSet, tileSize: Int = 512) : super(id) { uri = null; this.tileSet = tileSet; this.tileSize = tileSize }
}
