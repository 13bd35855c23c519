package com.quamevio.bastion.maps

import android.graphics.PointF
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import kotlin.math.abs
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.gestures.MoveGestureDetector
import org.maplibre.android.maps.MapLibreMap

/**
 * A map cursor that is anchored to geography rather than to the view.
 *
 * While the finger pans, a [target geo point][target] is moved through the
 * projection by the gesture's travel, kept inside the view by [edgeMarginPx]
 * and clamped to the Mercator latitude range. The camera is then re-centred on
 * it with a plain `moveCamera(LatLng)`. The cursor icon is drawn at the view
 * centre plus [offsetPx]; when the target sits on the centre the offset is zero
 * and no cursor is drawn.
 */
internal class MapCursor {

    /** Live view size in pixels. */
    var viewWidth = 0f
    var viewHeight = 0f

    /** How far inside the view edges the target is kept while panning. */
    var edgeMarginPx = 24f

    /** The geographic point the cursor is on. */
    var target: LatLng? by mutableStateOf(null)
        private set

    /** Pixel distance of the projected [target] from the view center; the
     * cursor icon follows `center + offsetPx`. Zero == no cursor drawn. */
    var offsetPx: Offset by mutableStateOf(Offset.Zero)
        private set

    /** Idempotent: registers the camera listeners once per map. */
    fun attach(map: MapLibreMap) {
        // Only an identical map instance returns early; any other map gets its own set of
        // listeners.
        if (attached === map) return
        attached = map
        if (target == null) target = map.cameraPosition.target
        map.addOnMoveListener(object : MapLibreMap.OnMoveListener {
            override fun onMoveBegin(detector: MoveGestureDetector) {
                panning = true
                if (target == null) target = map.cameraPosition.target
            }
            override fun onMove(detector: MoveGestureDetector) = onPan(map, detector)
            override fun onMoveEnd(detector: MoveGestureDetector) { panning = false }
        })
        // A developer animation that is not one of ours moves the cursor along with the centre.
        map.addOnCameraMoveStartedListener { reason ->
            if (!ownMove && reason == MapLibreMap.OnCameraMoveStartedListener
                    .REASON_DEVELOPER_ANIMATION) adoptCenter = true
        }
        // Moves during a pan are handled by onPan alone, so they never reach the follow/adopt
        // logic.
        map.addOnCameraMoveListener { if (!panning) onExternalMove(map) }
        map.addOnCameraIdleListener {
            // The camera settled: release any held target and stop adopting the centre.
            holdTarget = false
            // holdTarget is already cleared here, and adoptCenter is cleared only after onIdle has
            // run.
            if (!panning) onIdle(map)
            adoptCenter = false
        }
    }

    /** Zooms about the cursor target, falling back to the camera centre when there is none. */
    fun zoomTo(map: MapLibreMap, zoom: Double) {
        // Returns without any change when there is neither a target nor a camera centre.
        val t = target ?: map.cameraPosition.target ?: return
        target = t
        own { map.moveCamera(CameraUpdateFactory.newLatLngZoom(t, zoom)) }
        syncOffset(map)
    }

    /**
     * Animates the camera onto [point] at [zoom]; the target stays on [point]
     * until the camera goes idle.
     */
    fun focus(map: MapLibreMap, point: LatLng, zoom: Double) {
        target = normalize(point)
        holdTarget = true
        own { map.animateCamera(CameraUpdateFactory.newLatLngZoom(target!!, zoom), FOCUS_MS) }
    }

    // ------------------------------------------------------------------ gesture

    private fun center(): PointF = PointF(viewWidth / 2f, viewHeight / 2f)

    /**
     * Shifts the target by the gesture's last travel in screen space, keeps it
     * inside the view, and re-centres the camera on it.
     */
    private fun onPan(map: MapLibreMap, detector: MoveGestureDetector) {
        if (viewWidth <= 0f) return       // no size known yet
        val t = target ?: map.cameraPosition.target ?: return
        val projection = map.projection
        val p = projection.toScreenLocation(t)
        // Adds only the detector's last step in pixels, not the total travel, so each onMove call
        // moves the target by one increment.
        p.offset(detector.lastDistanceX, detector.lastDistanceY)
        // Clamped before unprojecting, so the target never leaves the view minus the edge margin.
        val shifted = projection.fromScreenLocation(clampToView(p))
        target = normalize(shifted)
        recenter(map, target!!)
    }

    // ----------------------------------------- not our move: follow or adopt

    /**
     * A camera move not caused by panning. The target follows the centre when
     * there is none, when adopting, or when it sits on the centre and the view is
     * not clamped; otherwise the offset is updated and the centre is adopted only
     * once the target leaves the screen.
     */
    private fun onExternalMove(map: MapLibreMap) {
        val centre = map.cameraPosition.target ?: return
        // While a focus animation runs the target stays where it was aimed.
        if (holdTarget) { syncOffset(map); return }
        val pin = target
        when {
            // A target sitting on the centre follows it. When the view is clamped at the world
            // edge, the cursor instead keeps its geographic point and the offset is updated.
            pin == null || adoptCenter || (offsetPx == Offset.Zero && !clamped(map)) -> {
                target = centre; offsetPx = Offset.Zero
            }
            else -> {
                syncOffset(map)
                // Once the target leaves the view, the centre is taken over and the cursor is
                // hidden.
                if (!onScreen(map, pin)) { target = centre; offsetPx = Offset.Zero }
            }
        }
    }

    /**
     * The camera settled. An off-centre target is re-centred, unless the camera
     * centre is the same as on the previous idle.
     */
    private fun onIdle(map: MapLibreMap) {
        val pin = target ?: return
        if (offsetPx == Offset.Zero) return
        val centre = map.cameraPosition.target ?: return
        // A repeated idle at the same centre would re-centre again and again.
        val last = lastIdleCenter
        // Centres are compared within 1e-7 degrees.
        if (last != null && same(last, centre)) return
        lastIdleCenter = centre
        recenter(map, pin)
    }

    /** Puts [t] on the centre line; the camera keeps its zoom. */
    private fun recenter(map: MapLibreMap, t: LatLng) {
        val projected = map.projection.toScreenLocation(t)
        val centre = center()
        // Uses the same 0.5 px tolerance as syncOffset. When the move is skipped, the following
        // sync therefore yields a zero offset.
        if (abs(projected.x - centre.x) > 0.5f || abs(projected.y - centre.y) > 0.5f) {
            own { map.moveCamera(CameraUpdateFactory.newLatLng(t)) }
        }
        syncOffset(map)
    }

    /**
     * The move-started listener reads this flag to tell our moves from developer animations. The
     * finally block clears it even if the move throws.
     */
    private fun own(block: () -> Unit) {
        ownMove = true
        try { block() } finally { ownMove = false }
    }

    private fun syncOffset(map: MapLibreMap) {
        val t = target ?: return
        val projected = map.projection.toScreenLocation(t)
        val centre = center()
        val dx = projected.x - centre.x
        val dy = projected.y - centre.y
        // Example: with the target projected 0.3 px right and 0.4 px down, both values are under
        // 0.5, so the offset is zero and no cursor is drawn.
        offsetPx = if (abs(dx) < 0.5f && abs(dy) < 0.5f) Offset.Zero else Offset(dx, dy)
        // Back on the centre: forget the last idle centre.
        if (offsetPx == Offset.Zero) lastIdleCenter = null
    }

    /** True while the ±[MAX_LAT] latitude line at the camera's longitude projects
     * inside the view, i.e. the view reaches the edge of the world. */
    private fun clamped(map: MapLibreMap): Boolean {
        if (viewHeight <= 0f) return false
        // Without a camera centre, the limit line is taken at longitude 0.
        val lng = map.cameraPosition.target?.longitude ?: 0.0
        val top = map.projection.toScreenLocation(LatLng(MAX_LAT, lng))
        val bottom = map.projection.toScreenLocation(LatLng(-MAX_LAT, lng))
        // One pixel of slack on each side. For example, the top limit projecting at y = -0.5
        // already counts as clamped.
        return top.y > -1f || bottom.y < viewHeight + 1f
    }

    private fun onScreen(map: MapLibreMap, t: LatLng): Boolean {
        val p = map.projection.toScreenLocation(t)
        // Both bounds are inclusive, so a target exactly on an edge is still on screen.
        return p.x in 0f..viewWidth && p.y in 0f..viewHeight
    }

    /**
     * coerceAtLeast keeps the upper bound from dropping below the lower one, since coerceIn throws
     * when max < min. Example: with width 30 and margin 24, the upper bound 6 becomes 24, so x is
     * pinned to 24.
     */
    private fun clampToView(p: PointF): PointF = PointF(
        p.x.coerceIn(edgeMarginPx, (viewWidth - edgeMarginPx).coerceAtLeast(edgeMarginPx)),
        p.y.coerceIn(edgeMarginPx, (viewHeight - edgeMarginPx).coerceAtLeast(edgeMarginPx)),
    )

    /** Latitude is clamped to ±85.05112878° (the Mercator limit, 2×atan(e^π) − 90°),
     * longitude wraps. */
    private fun normalize(p: LatLng): LatLng =
        LatLng(p.latitude.coerceIn(-MAX_LAT, MAX_LAT), p.longitude).wrap()

    private fun same(a: LatLng, b: LatLng): Boolean =
        abs(a.latitude - b.latitude) < 1e-7 && abs(a.longitude - b.longitude) < 1e-7

    private var attached: MapLibreMap? = null

    /** True while one of our own camera moves is executing. */
    private var ownMove = false
    private var panning = false
    /** Adopt the camera centre on external moves (set by a developer animation not of ours). */
    private var adoptCenter = false
    /** Keep the target fixed until the camera goes idle (set by [focus]). */
    private var holdTarget = false
    private var lastIdleCenter: LatLng? = null

    private companion object {
        const val FOCUS_MS = 300
        const val MAX_LAT = 85.05112878
    }
}
