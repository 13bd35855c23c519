// Stand-in for MapLibre Native Android's camera types (org.maplibre.android.camera): the camera keeps
// its position; updates are computed with Web-Mercator arithmetic over the view's size.
package org.maplibre.android.camera

import android.graphics.Point
import android.graphics.PointF
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import kotlin.math.ln
import kotlin.math.min

/**
 * No equals is defined here, so two positions with the same values are still unequal; MapLibre's
 * CameraPosition compares its fields.
 */
class CameraPosition(
    @JvmField val target: LatLng?,
    @JvmField val zoom: Double,
    @JvmField val tilt: Double = 0.0,
    @JvmField val bearing: Double = 0.0,
) {
    class Builder() {
        private var target: LatLng? = null
        private var zoom = 0.0
        private var tilt = 0.0
        private var bearing = 0.0

        constructor(previous: CameraPosition) : this() {
            target = previous.target; zoom = previous.zoom; tilt = previous.tilt; bearing = previous.bearing
        }

        fun target(target: LatLng?) = apply { this.target = target }
        fun zoom(zoom: Double) = apply { this.zoom = zoom }
        fun tilt(tilt: Double) = apply { this.tilt = tilt }
        fun bearing(bearing: Double) = apply { this.bearing = bearing }
        fun build() = CameraPosition(target, zoom, tilt, bearing)
    }

    override fun toString() = "CameraPosition(target=$target, zoom=$zoom)"
}

fun interface CameraUpdate {
    fun getCameraPosition(map: MapLibreMap): CameraPosition?
}

object CameraUpdateFactory {
    @JvmStatic
    fun newCameraPosition(position: CameraPosition) = CameraUpdate { position }

    @JvmStatic
    fun newLatLng(latLng: LatLng) = CameraUpdate { CameraPosition.Builder(it.cameraPosition).target(latLng).build() }

    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Double) =
        CameraUpdate { CameraPosition.Builder(it.cameraPosition).target(latLng).zoom(zoom).build() }

    @JvmStatic
    fun zoomTo(zoom: Double) = CameraUpdate { CameraPosition.Builder(it.cameraPosition).zoom(zoom).build() }

    @JvmStatic
    fun zoomBy(amount: Double) = CameraUpdate { CameraPosition.Builder(it.cameraPosition).zoom(it.cameraPosition.zoom + amount).build() }

    /** Zooms by [amount] keeping the geographic point under [focus] (screen pixels) in place. */
    @JvmStatic
    fun zoomBy(amount: Double, focus: Point) = CameraUpdate { map ->
        val old = map.cameraPosition
        val zoom = old.zoom + amount
        val anchor = map.projection.fromScreenLocation(PointF(focus.x.toFloat(), focus.y.toFloat()))
        val c = map.projection.viewCenter()
        val world = MapLibreMap.Mercator.toWorld(anchor, zoom)
        val centre = MapLibreMap.Mercator.fromWorld(world.x - (focus.x - c.x), world.y - (focus.y - c.y), zoom)
        CameraPosition.Builder(old).target(centre).zoom(zoom).build()
    }

    /** Frames [bounds] in the view, leaving [padding] pixels on every side. */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate { map ->
        val c = map.projection.viewCenter()
        val w = (c.x * 2 - 2 * padding).takeIf { it > 0 } ?: 512f
        val h = (c.y * 2 - 2 * padding).takeIf { it > 0 } ?: 512f
        val nw = MapLibreMap.Mercator.toWorld(LatLng(bounds.latitudeNorth, bounds.longitudeWest), 0.0)
        val se = MapLibreMap.Mercator.toWorld(LatLng(bounds.latitudeSouth, bounds.longitudeEast), 0.0)
        val dx = (se.x - nw.x).coerceAtLeast(1e-9f)
        val dy = (se.y - nw.y).coerceAtLeast(1e-9f)
        val zoom = (ln(min(w / dx, h / dy).toDouble()) / ln(2.0)).coerceIn(0.0, 22.0)
        val centre = MapLibreMap.Mercator.fromWorld((nw.x + se.x) / 2, (nw.y + se.y) / 2, 0.0)
        CameraPosition.Builder(map.cameraPosition).target(centre).zoom(zoom).build()
    }
}
