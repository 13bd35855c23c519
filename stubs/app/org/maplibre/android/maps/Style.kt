// Stand-in for MapLibre Native Android's Style (org.maplibre.android.maps.Style): nothing is drawn.
// The style keeps its sources, layers (those of its JSON and those added later, in stack order)
// and images.
package org.maplibre.android.maps

import android.graphics.Bitmap
import org.json.JSONObject
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source

class Style private constructor(val json: String) {

    class Builder {
        private var json: String = """{"version":8,"sources":{},"layers":[]}"""
        fun fromJson(json: String) = apply { this.json = json }
        internal fun build() = Style(json)
    }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    private val layerList = mutableListOf<Layer>()
    private val sourceMap = LinkedHashMap<String, Source>()
    private val images = HashMap<String, Bitmap>()

    init {
        val root = JSONObject(json)
        root.optJSONObject("sources")?.let { sources ->
            sources.keys().forEach { id -> sourceMap[id] = Source.fromJson(id, sources.getJSONObject(id)) }
        }
        root.optJSONArray("layers")?.let { layers ->
            for (i in 0 until layers.length()) layerList += Layer.fromJson(layers.getJSONObject(i))
        }
    }

    /**
     * Always true here, even before the setStyle callback has run; in MapLibre it is false until
     * the style has finished loading.
     */
    val isFullyLoaded: Boolean get() = true

    /** Layers bottom to top. */
    val layers: List<Layer> get() = layerList.toList()
    val sources: List<Source> get() = sourceMap.values.toList()

    fun getLayer(id: String): Layer? = layerList.firstOrNull { it.id == id }

    @Suppress("UNCHECKED_CAST")
    fun <T : Layer> getLayerAs(id: String): T? = getLayer(id) as T?

    fun addLayer(layer: Layer) {
        checkNewLayer(layer)
        layerList += layer
    }

    fun addLayerBelow(layer: Layer, below: String) {
        checkNewLayer(layer)
        val i = layerList.indexOfFirst { it.id == below }
        check(i >= 0) { "Could not find layer $below" }
        layerList.add(i, layer)
    }

    fun addLayerAbove(layer: Layer, above: String) {
        checkNewLayer(layer)
        val i = layerList.indexOfFirst { it.id == above }
        check(i >= 0) { "Could not find layer $above" }
        layerList.add(i + 1, layer)
    }

    fun addLayerAt(layer: Layer, index: Int) {
        checkNewLayer(layer)
        layerList.add(index.coerceIn(0, layerList.size), layer)
    }

    private fun checkNewLayer(layer: Layer) {
        check(getLayer(layer.id) == null) { "Layer ${layer.id} already exists" }
    }

    fun removeLayer(id: String): Boolean = layerList.removeAll { it.id == id }
    fun removeLayer(layer: Layer): Boolean = removeLayer(layer.id)

    fun getSource(id: String): Source? = sourceMap[id]

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(id: String): T? = sourceMap[id] as T?

    fun addSource(source: Source) {
        check(source.id !in sourceMap) { "Source ${source.id} already exists" }
        sourceMap[source.id] = source
    }

    fun removeSource(id: String): Boolean = sourceMap.remove(id) != null
    fun removeSource(source: Source): Boolean = removeSource(source.id)

    fun addImage(name: String, bitmap: Bitmap) = addImage(name, bitmap, false)
    /**
     * The sdf flag is ignored here; MapLibre draws such an image as a signed-distance field that
     * icon-color can tint.
     */
    fun addImage(name: String, bitmap: Bitmap, sdf: Boolean) { images[name] = bitmap }
    fun getImage(name: String): Bitmap? = images[name]
    fun removeImage(name: String) { images.remove(name) }
}
