/*
 * Turns a parsed KML document's placemarks into GeoJSON features, each tagged with a "kind"
 * property, and loads them into the map style as one GeoJSON source per package id. Three layers
 * read that source, each filtered by kind: a polygon fill, a stroke for both lines and polygon
 * outlines, and circles for points. Source and layer ids are built from the package id, so
 * addToStyle and removeFromStyle must get the same id to find each other's objects. addToStyle
 * treats an existing source as proof that the package is already installed.
 */
package com.quamevio.bastion.maps

import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point
import org.maplibre.geojson.Polygon

object KmlOverlay {

    private const val PROP_KIND = "kind"
    private const val KIND_POINT = "point"
    private const val KIND_LINE = "line"
    private const val KIND_POLYGON = "polygon"

    fun sourceId(pkgId: String): String = "kml-src-$pkgId"
    private fun layerId(pkgId: String, suffix: String): String = "kml-$suffix-$pkgId"

    /**
     * Add a KML package's geometry to [style]. Safe to call repeatedly —
     * returns silently if already installed.
     *
     * Renders polygons as a faint fill + stroke, lines as a stroke, and
     * points as small circles. The polygon fill stays mostly transparent.
     */
    fun addToStyle(
        style: Style,
        pkgId: String,
        doc: KmlParser.KmlDocument,
        opacity: Float,
        /** ARGB applied to lines + polygon outlines. */
        lineColorArgb: Int,
        /** ARGB applied to polygon fill. */
        fillColorArgb: Int,
        /** ARGB applied to point markers. */
        pointColorArgb: Int,
        belowLayerId: String?,
    ) {
        // The source is added before any layer, so its presence means a second call with the same
        // pkgId returns here instead of adding duplicate layer ids.
        if (style.getSource(sourceId(pkgId)) != null) return

        // Placemarks that toFeature turns into null, such as a point with no coordinate or a
        // polygon with an empty ring, are dropped and the rest still render.
        val features = doc.placemarks.mapNotNull { it.toFeature() }
        val fc = FeatureCollection.fromFeatures(features)
        style.addSource(GeoJsonSource(sourceId(pkgId), fc))

        val fill = FillLayer(layerId(pkgId, "fill"), sourceId(pkgId)).withProperties(
            PropertyFactory.fillColor(fillColorArgb),
            PropertyFactory.fillOpacity(opacity * 0.35f),
        ).withFilter(kindIs(KIND_POLYGON))

        val line = LineLayer(layerId(pkgId, "line"), sourceId(pkgId)).withProperties(
            PropertyFactory.lineColor(lineColorArgb),
            PropertyFactory.lineWidth(2f),
            PropertyFactory.lineOpacity(opacity),
        ).withFilter(Expression.any(kindIs(KIND_LINE), kindIs(KIND_POLYGON)))

        val point = CircleLayer(layerId(pkgId, "point"), sourceId(pkgId)).withProperties(
            PropertyFactory.circleRadius(5f),
            PropertyFactory.circleColor(pointColorArgb),
            PropertyFactory.circleOpacity(opacity),
            PropertyFactory.circleStrokeWidth(1.5f),
            PropertyFactory.circleStrokeColor(0xFF000000.toInt()),
        ).withFilter(kindIs(KIND_POINT))

        // Each layer goes directly below the anchor in turn, so the fill ends up lowest and the
        // points highest. With no anchor, addLayer stacks each one on top, which gives the same
        // order.
        addOrdered(style, fill, belowLayerId)
        addOrdered(style, line, belowLayerId)
        addOrdered(style, point, belowLayerId)
    }

    fun removeFromStyle(style: Style, pkgId: String) {
        // The layers are removed before the source, so no layer still refers to the source when it
        // is removed.
        for (suffix in listOf("fill", "line", "point")) {
            style.removeLayer(layerId(pkgId, suffix))
        }
        style.removeSource(sourceId(pkgId))
    }

    /**
     * This builds an equality test on the "kind" property, so features without that property match
     * no layer.
     */
    private fun kindIs(kind: String): Expression =
        Expression.eq(Expression.get(PROP_KIND), Expression.literal(kind))

    private fun addOrdered(style: Style, layer: Layer, belowLayerId: String?) {
        // If an anchor id is given but is missing from the style, the layer goes on top instead of
        // failing.
        if (belowLayerId != null && style.getLayer(belowLayerId) != null) {
            style.addLayerBelow(layer, belowLayerId)
        } else {
            style.addLayer(layer)
        }
    }

    private fun KmlParser.Placemark.toFeature(): Feature? {
        return when (type) {
            KmlParser.GeometryType.POINT -> {
                // A point uses only the first coordinate. With none, the placemark is skipped.
                val c = coordinates.firstOrNull() ?: return null
                Feature.fromGeometry(Point.fromLngLat(c.lng, c.lat)).also {
                    it.addStringProperty(PROP_KIND, KIND_POINT)
                }
            }
            KmlParser.GeometryType.LINESTRING -> {
                val pts = coordinates.map { Point.fromLngLat(it.lng, it.lat) }
                Feature.fromGeometry(LineString.fromLngLats(pts)).also {
                    it.addStringProperty(PROP_KIND, KIND_LINE)
                }
            }
            KmlParser.GeometryType.POLYGON -> {
                // GeoJSON polygons require the first and last coordinate
                // to match; close the ring if it is open.
                val ring = coordinates.map { Point.fromLngLat(it.lng, it.lat) }.toMutableList()
                if (ring.isEmpty()) return null
                // For example, ring A,B,C becomes A,B,C,A, while an already closed ring A,B,C,A is
                // left as it is.
                if (ring.first() != ring.last()) ring.add(ring.first())
                // The outer ring is wrapped in a one-element list, so the polygon has no holes.
                Feature.fromGeometry(Polygon.fromLngLats(listOf(ring))).also {
                    it.addStringProperty(PROP_KIND, KIND_POLYGON)
                }
            }
        }
    }
}
