// Stand-in for MapLibre Native Android's style layers (org.maplibre.android.style.layers): a layer
// keeps its id, source, source layer, zoom range, filter and the properties set on it; nothing is
// drawn.
package org.maplibre.android.style.layers

import org.json.JSONObject
import org.maplibre.android.style.expressions.Expression

class PropertyValue<T>(@JvmField val name: String, @JvmField val value: T) {
    override fun toString() = "$name: $value"
}

abstract class Layer internal constructor(val id: String, val sourceId: String) {
    private val props = LinkedHashMap<String, PropertyValue<*>>()

    var sourceLayer: String = ""
    var minZoom: Float = 0f
    var maxZoom: Float = 24f
    var filter: Expression? = null

    fun setProperties(vararg properties: PropertyValue<*>) {
        properties.forEach { props[it.name] = it }
    }

    /** The property set under the style-spec [name] (e.g. "text-field"), or null. */
    fun getProperty(name: String): PropertyValue<*>? = props[name]

    val visibility: PropertyValue<String>
        get() = PropertyValue("visibility", (props["visibility"]?.value as? String) ?: Property.VISIBLE)

    companion object {
        internal fun fromJson(o: JSONObject): Layer {
            val id = o.getString("id")
            val source = o.optString("source")
            // Types other than these, such as heatmap, become a BackgroundLayer with no source
            // here, where MapLibre creates the matching layer type.
            val layer = when (o.optString("type")) {
                "fill" -> FillLayer(id, source)
                "line" -> LineLayer(id, source)
                "circle" -> CircleLayer(id, source)
                "symbol" -> SymbolLayer(id, source)
                "raster" -> RasterLayer(id, source)
                "hillshade" -> HillshadeLayer(id, source)
                "fill-extrusion" -> FillExtrusionLayer(id, source)
                else -> BackgroundLayer(id)
            }
            // The JSON's filter, paint and layout entries are not read. A layer loaded from the
            // style therefore has no filter and no properties here, unlike MapLibre, which reports
            // them.
            layer.sourceLayer = o.optString("source-layer")
            if (o.has("minzoom")) layer.minZoom = o.getDouble("minzoom").toFloat()
            if (o.has("maxzoom")) layer.maxZoom = o.getDouble("maxzoom").toFloat()
            return layer
        }
    }
}

class BackgroundLayer(id: String) : Layer(id, "") {
    fun withProperties(vararg p: PropertyValue<*>) = apply { setProperties(*p) }
}

class FillLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg p: PropertyValue<*>) = apply { setProperties(*p) }
    fun withFilter(e: Expression) = apply { filter = e }
    fun withSourceLayer(s: String) = apply { sourceLayer = s }
}

class FillExtrusionLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg p: PropertyValue<*>) = apply { setProperties(*p) }
}

class LineLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg p: PropertyValue<*>) = apply { setProperties(*p) }
    fun withFilter(e: Expression) = apply { filter = e }
    fun withSourceLayer(s: String) = apply { sourceLayer = s }
}

class CircleLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg p: PropertyValue<*>) = apply { setProperties(*p) }
    fun withFilter(e: Expression) = apply { filter = e }
    fun withSourceLayer(s: String) = apply { sourceLayer = s }
}

class SymbolLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg p: PropertyValue<*>) = apply { setProperties(*p) }
    fun withFilter(e: Expression) = apply { filter = e }
    fun withSourceLayer(s: String) = apply { sourceLayer = s }
}

class RasterLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg p: PropertyValue<*>) = apply { setProperties(*p) }
}

class HillshadeLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg p: PropertyValue<*>) = apply { setProperties(*p) }
}

object Property {
    const val VISIBLE = "visible"
    const val NONE = "none"
    const val ICON_ANCHOR_CENTER = "center"
    const val SYMBOL_Z_ORDER_SOURCE = "source"
    const val LINE_JOIN_ROUND = "round"
    const val LINE_CAP_ROUND = "round"
}

/** Builds [PropertyValue]s under their style-spec names; values are kept as given. */
object PropertyFactory {
    private fun <T> p(name: String, value: T) = PropertyValue(name, value)

    @JvmStatic fun visibility(value: String) = p("visibility", value)
    /**
     * A color given as an Int stays an Int here; MapLibre's Int overloads store it as an rgba(...)
     * color string.
     */
    @JvmStatic fun fillColor(value: Any) = p("fill-color", value)
    @JvmStatic fun fillOpacity(value: Any) = p("fill-opacity", value)
    @JvmStatic fun fillOutlineColor(value: Any) = p("fill-outline-color", value)
    @JvmStatic fun lineColor(value: Any) = p("line-color", value)
    @JvmStatic fun lineWidth(value: Any) = p("line-width", value)
    @JvmStatic fun lineOpacity(value: Any) = p("line-opacity", value)
    @JvmStatic fun lineDasharray(value: Array<Float>) = p("line-dasharray", value)
    @JvmStatic fun lineJoin(value: String) = p("line-join", value)
    @JvmStatic fun lineCap(value: String) = p("line-cap", value)
    @JvmStatic fun circleRadius(value: Any) = p("circle-radius", value)
    @JvmStatic fun circleColor(value: Any) = p("circle-color", value)
    @JvmStatic fun circleOpacity(value: Any) = p("circle-opacity", value)
    @JvmStatic fun circleStrokeWidth(value: Any) = p("circle-stroke-width", value)
    @JvmStatic fun circleStrokeColor(value: Any) = p("circle-stroke-color", value)
    @JvmStatic fun iconImage(value: Any) = p("icon-image", value)
    @JvmStatic fun iconColor(value: Any) = p("icon-color", value)
    @JvmStatic fun iconSize(value: Any) = p("icon-size", value)
    @JvmStatic fun iconAnchor(value: String) = p("icon-anchor", value)
    @JvmStatic fun iconAllowOverlap(value: Boolean) = p("icon-allow-overlap", value)
    @JvmStatic fun iconIgnorePlacement(value: Boolean) = p("icon-ignore-placement", value)
    @JvmStatic fun symbolZOrder(value: String) = p("symbol-z-order", value)
    @JvmStatic fun textField(value: Any) = p("text-field", value)
    @JvmStatic fun textColor(value: Any) = p("text-color", value)
    @JvmStatic fun textSize(value: Any) = p("text-size", value)
    @JvmStatic fun rasterOpacity(value: Any) = p("raster-opacity", value)
    @JvmStatic fun hillshadeExaggeration(value: Any) = p("hillshade-exaggeration", value)
    @JvmStatic fun hillshadeShadowColor(value: Any) = p("hillshade-shadow-color", value)
    @JvmStatic fun hillshadeHighlightColor(value: Any) = p("hillshade-highlight-color", value)
}
