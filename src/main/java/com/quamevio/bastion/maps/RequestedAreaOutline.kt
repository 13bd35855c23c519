/*
 * Draws a dashed rectangle for a [west, south, east, north] bounds array on a MapLibre Style. Each
 * package id gets its own GeoJSON source and line layer, so several outlines can exist at once.
 * add builds a closed LineString and colours it for a dark or light map. remove deletes the layer
 * and then the source.
 */
package com.quamevio.bastion.maps

import org.json.JSONArray
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource

/**
 * Dashed-outline rendering for a requested area's bounds.
 * One GeoJSON source + one line layer per package, keyed by a caller-
 * provided id so multiple can coexist on the same style.
 */
object RequestedAreaOutline {
    /**
     * Written as unsigned literals because the high alpha byte puts them above Int.MAX_VALUE;
     * toInt keeps the same bits as a signed ARGB colour.
     */
    private val LIGHT_ARGB = 0x8C3C3C3Cu.toInt()
    private val DARK_ARGB = 0x8CE6E6E6u.toInt()

    fun layerId(pkgId: String) = "req-outline-$pkgId"
    private fun sourceId(pkgId: String) = "req-outline-src-$pkgId"

    fun add(style: Style, pkgId: String, boundsJson: String, darkMap: Boolean, belowLayerId: String?) {
        // An existing source means this package is already drawn, so repeat calls do nothing.
        if (style.getSource(sourceId(pkgId)) != null) return
        // Malformed JSON, or an array without exactly four numbers, is skipped silently.
        val b = runCatching { JSONArray(boundsJson) }.getOrNull() ?: return
        if (b.length() != 4) return
        val w = b.getDouble(0); val s = b.getDouble(1); val e = b.getDouble(2); val n = b.getDouble(3)
        // Closes the ring by repeating the first corner; bounds [0,0,10,5] give
        // [[0,0],[10,0],[10,5],[0,5],[0,0]].
        val coords = "[[$w,$s],[$e,$s],[$e,$n],[$w,$n],[$w,$s]]"
        val geoJson = """{"type":"Feature","properties":{},"geometry":{"type":"LineString","coordinates":$coords}}"""
        style.addSource(GeoJsonSource(sourceId(pkgId), geoJson))
        val lineLayer = LineLayer(layerId(pkgId), sourceId(pkgId)).withProperties(
            PropertyFactory.lineColor(if (darkMap) DARK_ARGB else LIGHT_ARGB),
            PropertyFactory.lineWidth(1.5f),
            PropertyFactory.lineDasharray(arrayOf(4f, 3f))
        )
        // Falls back to the top of the stack when no anchor is given or the anchor layer is not in
        // the style.
        if (belowLayerId != null && style.getLayer(belowLayerId) != null) {
            style.addLayerBelow(lineLayer, belowLayerId)
        } else {
            style.addLayer(lineLayer)
        }
    }

    fun remove(style: Style, pkgId: String) {
        // The layer is removed first because a source still referenced by a layer cannot be
        // removed.
        style.getLayer(layerId(pkgId))?.let { style.removeLayer(it) }
        style.getSource(sourceId(pkgId))?.let { style.removeSource(it) }
    }
}
