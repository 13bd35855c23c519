// Stand-in for MapLibre Native Android's map controller (org.maplibre.android.maps.MapLibreMap):
// nothing is drawn. The camera keeps its position (Web-Mercator, 512-pixel tiles, over the view's
// size); camera, click and move listeners are called as the map would call them.
package org.maplibre.android.maps

import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.view.View
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.gestures.MoveGestureDetector
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

class MapLibreMap internal constructor(private val view: View) {

    fun interface OnCameraIdleListener { fun onCameraIdle() }
    fun interface OnCameraMoveListener { fun onCameraMove() }
    fun interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)

        companion object {
            const val REASON_API_GESTURE = 1
            const val REASON_DEVELOPER_ANIMATION = 2
            const val REASON_API_ANIMATION = 3
        }
    }
    fun interface OnMapClickListener { fun onMapClick(point: LatLng): Boolean }
    fun interface OnMapLongClickListener { fun onMapLongClick(point: LatLng): Boolean }
    interface OnMoveListener {
        fun onMoveBegin(detector: MoveGestureDetector)
        fun onMove(detector: MoveGestureDetector)
        fun onMoveEnd(detector: MoveGestureDetector)
    }

    val uiSettings = UiSettings()
    val projection = Projection(this, view)

    private var camera = CameraPosition(LatLng(0.0, 0.0), 0.0)
    var cameraPosition: CameraPosition
        get() = camera
        set(value) = moveCamera { value }

    var minZoomLevel = 0.0
        private set
    var maxZoomLevel = 22.0
        private set

    fun setMinZoomPreference(zoom: Double) { minZoomLevel = zoom }
    fun setMaxZoomPreference(zoom: Double) { maxZoomLevel = zoom }

    private var currentStyle: Style? = null
    val style: Style? get() = currentStyle

    private val idleListeners = mutableListOf<OnCameraIdleListener>()
    private val moveListeners = mutableListOf<OnCameraMoveListener>()
    private val moveStartedListeners = mutableListOf<OnCameraMoveStartedListener>()
    private val clickListeners = mutableListOf<OnMapClickListener>()
    private val longClickListeners = mutableListOf<OnMapLongClickListener>()
    private val panListeners = mutableListOf<OnMoveListener>()

    private val main = Handler(Looper.getMainLooper())
    private var idlePosted = false
    internal var destroyed = false

    /** Loads the style from its JSON; [callback] runs once it is "loaded" (on the main looper). */
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded? = null) {
        val style = builder.build()
        currentStyle = style
        main.post {
            if (!destroyed && currentStyle === style) callback?.onStyleLoaded(style)
        }
    }

    /**
     * If a style is set, this posts the callback to the main looper; if none has been set yet, the
     * callback is dropped. MapLibre instead calls back at once when the style is loaded and
     * otherwise keeps the callback until a style loads.
     */
    fun getStyle(callback: Style.OnStyleLoaded) {
        currentStyle?.let { s -> main.post { if (!destroyed) callback.onStyleLoaded(s) } }
    }

    fun moveCamera(update: CameraUpdate) = applyCamera(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION)

    /**
     * Every duration is ignored here: the camera jumps at once. It gives one move-started call,
     * one move call and an idle call on a later looper turn, where MapLibre animates over the
     * duration and reports moves frame by frame.
     */
    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    fun animateCamera(update: CameraUpdate, durationMs: Int) = moveCamera(update)

    fun easeCamera(update: CameraUpdate, durationMs: Int = 300) = moveCamera(update)

    internal fun applyCamera(update: CameraUpdate, reason: Int) {
        val next = update.getCameraPosition(this) ?: return
        val zoom = next.zoom.coerceIn(minZoomLevel, maxZoomLevel)
        val target = next.target?.let { LatLng(it.latitude.coerceIn(-MAX_LAT, MAX_LAT), it.longitude).wrap() }
        moveStartedListeners.toList().forEach { it.onCameraMoveStarted(reason) }
        camera = CameraPosition(target, zoom, next.tilt, next.bearing)
        moveListeners.toList().forEach { it.onCameraMove() }
        if (!idlePosted) {
            idlePosted = true
            main.post {
                idlePosted = false
                if (!destroyed) idleListeners.toList().forEach { it.onCameraIdle() }
            }
        }
    }

    fun addOnCameraIdleListener(l: OnCameraIdleListener) { idleListeners += l }
    fun removeOnCameraIdleListener(l: OnCameraIdleListener) { idleListeners -= l }
    fun addOnCameraMoveListener(l: OnCameraMoveListener) { moveListeners += l }
    fun removeOnCameraMoveListener(l: OnCameraMoveListener) { moveListeners -= l }
    fun addOnCameraMoveStartedListener(l: OnCameraMoveStartedListener) { moveStartedListeners += l }
    fun removeOnCameraMoveStartedListener(l: OnCameraMoveStartedListener) { moveStartedListeners -= l }
    fun addOnMapClickListener(l: OnMapClickListener) { clickListeners += l }
    fun removeOnMapClickListener(l: OnMapClickListener) { clickListeners -= l }
    fun addOnMapLongClickListener(l: OnMapLongClickListener) { longClickListeners += l }
    fun removeOnMapLongClickListener(l: OnMapLongClickListener) { longClickListeners -= l }
    fun addOnMoveListener(l: OnMoveListener) { panListeners += l }
    fun removeOnMoveListener(l: OnMoveListener) { panListeners -= l }

    // ---- called by the stand-in MapView's gesture handling

    internal fun click(x: Float, y: Float) {
        val p = projection.fromScreenLocation(PointF(x, y))
        clickListeners.toList().any { it.onMapClick(p) }
    }

    internal fun longClick(x: Float, y: Float) {
        val p = projection.fromScreenLocation(PointF(x, y))
        longClickListeners.toList().any { it.onMapLongClick(p) }
    }

    internal fun panBegin() {
        val d = MoveGestureDetector()
        panListeners.toList().forEach { it.onMoveBegin(d) }
    }

    /** A pan step: [dx]/[dy] are previous minus current finger position. */
    internal fun pan(dx: Float, dy: Float) {
        if (!uiSettings.isScrollGesturesEnabled) return
        val c = projection.viewCenter()
        val target = projection.fromScreenLocation(PointF(c.x + dx, c.y + dy))
        applyCamera({ CameraPosition.Builder(camera).target(target).build() }, OnCameraMoveStartedListener.REASON_API_GESTURE)
        val d = MoveGestureDetector().apply { lastDistanceX = dx; lastDistanceY = dy }
        panListeners.toList().forEach { it.onMove(d) }
    }

    internal fun panEnd() {
        val d = MoveGestureDetector()
        panListeners.toList().forEach { it.onMoveEnd(d) }
    }

    /** Spherical Web-Mercator in world pixels (512 px per tile at zoom 0). */
    object Mercator {
        private const val TILE = 512.0

        fun toWorld(p: LatLng, zoom: Double): PointF {
            val size = TILE * 2.0.pow(zoom)
            val lat = p.latitude.coerceIn(-MAX_LAT, MAX_LAT) * PI / 180
            val x = (p.longitude + 180.0) / 360.0 * size
            val y = (1 - ln(tan(lat) + 1 / kotlin.math.cos(lat)) / PI) / 2 * size
            return PointF(x.toFloat(), y.toFloat())
        }

        fun fromWorld(x: Float, y: Float, zoom: Double): LatLng {
            val size = TILE * 2.0.pow(zoom)
            val lng = x / size * 360.0 - 180.0
            val n = PI - 2 * PI * y / size
            val lat = 180 / PI * atan(0.5 * (exp(n) - exp(-n)))
            return LatLng(lat, lng)
        }
    }

    companion object {
        internal const val MAX_LAT = 85.05112878
    }
}

/**
 * Only isScrollGesturesEnabled is consulted here, by pan; the other flags are stored and change
 * nothing. MapLibre applies them to its gestures, logo, attribution and compass.
 */
class UiSettings internal constructor() {
    var isLogoEnabled = true
    var isAttributionEnabled = true
    var isCompassEnabled = true
    var isDoubleTapGesturesEnabled = true
    var isRotateGesturesEnabled = true
    var isTiltGesturesEnabled = true
    var isScrollGesturesEnabled = true
    var isZoomGesturesEnabled = true
}

/** Screen pixels (view coordinates) to and from geographic points, for the current camera. */
class Projection internal constructor(private val map: MapLibreMap, private val view: View) {

    internal fun viewCenter() = PointF(view.width / 2f, view.height / 2f)

    /**
     * Tilt and bearing are ignored both here and in fromScreenLocation, unlike MapLibre's
     * projection, which accounts for them.
     */
    fun toScreenLocation(latLng: LatLng): PointF {
        val cam = map.cameraPosition
        val centre = MapLibreMap.Mercator.toWorld(cam.target ?: LatLng(), cam.zoom)
        val p = MapLibreMap.Mercator.toWorld(latLng, cam.zoom)
        val c = viewCenter()
        return PointF(p.x - centre.x + c.x, p.y - centre.y + c.y)
    }

    fun fromScreenLocation(point: PointF): LatLng {
        val cam = map.cameraPosition
        val centre = MapLibreMap.Mercator.toWorld(cam.target ?: LatLng(), cam.zoom)
        val c = viewCenter()
        return MapLibreMap.Mercator.fromWorld(point.x - c.x + centre.x, point.y - c.y + centre.y, cam.zoom)
    }
}
