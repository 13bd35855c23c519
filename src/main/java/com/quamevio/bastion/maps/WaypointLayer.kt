/*
 * Draws waypoints on a MapLibre style as circle markers from one GeoJSON source, with a second,
 * filtered circle layer ringing the pinned ones. install must run on a style before update,
 * because update returns silently when the source is absent. Each update then replaces the whole
 * feature set.
 */
package com.quamevio.bastion.maps

import com.quamevio.bastion.database.WaypointEntity
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point

object WaypointLayer {
    const val SOURCE_ID = "bastion-waypoints"
    const val LAYER_ID = "bastion-waypoint-circles"
    const val PINNED_LAYER_ID = "bastion-waypoint-pinned-ring"

    /** Feature property names written in [WaypointLayer.update]. */
    const val PROP_ID = "wp-id"
    const val PROP_PINNED = "wp-pinned"

    fun install(style: Style, markerColorArgb: Int, pinnedRingColorArgb: Int) {
        // An existing source ends the call early, so installing twice on one style adds no
        // duplicate source or layers, and the colors passed on later calls are ignored.
        if (style.getSource(SOURCE_ID) != null) return
        style.addSource(GeoJsonSource(SOURCE_ID))
        // Pinned ring is added first so it draws under the marker.
        val pinnedRing = CircleLayer(PINNED_LAYER_ID, SOURCE_ID).withProperties(
            PropertyFactory.circleRadius(11f),
            PropertyFactory.circleColor(pinnedRingColorArgb),
            PropertyFactory.circleOpacity(0.45f),
        ).withFilter(
            Expression.eq(Expression.get(PROP_PINNED), Expression.literal(true)),
        )
        // This layer has no filter, so every feature gets a marker whether pinned or not.
        val marker = CircleLayer(LAYER_ID, SOURCE_ID).withProperties(
            PropertyFactory.circleRadius(6f),
            PropertyFactory.circleColor(markerColorArgb),
            PropertyFactory.circleStrokeWidth(2f),
            PropertyFactory.circleStrokeColor(0xFF000000.toInt()),
        )
        style.addLayer(pinnedRing)
        style.addLayer(marker)
    }

    fun update(style: Style, waypoints: List<WaypointEntity>, pinnedIds: Set<String>) {
        val source = style.getSourceAs<GeoJsonSource>(SOURCE_ID) ?: return
        val features = waypoints.map { wp ->
            Feature.fromGeometry(Point.fromLngLat(wp.lng, wp.lat)).apply {
                addStringProperty(PROP_ID, wp.id)
                // The ring layer's filter reads this flag, so any id not in pinnedIds is stored as
                // false and draws no ring.
                addBooleanProperty(PROP_PINNED, pinnedIds.contains(wp.id))
            }
        }
        source.setGeoJson(FeatureCollection.fromFeatures(features))
    }
}
