// Stand-in for MapLibre Native Android's MapView (org.maplibre.android.maps.MapView): an empty
// FrameLayout that draws nothing. Taps, long presses (told apart when the finger lifts) and
// one-finger pans are turned into the map's click, long-click and move callbacks.
package org.maplibre.android.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

class MapView(context: Context) : FrameLayout(context) {

    private val map = MapLibreMap(this)
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var panning = false

    fun onCreate(savedInstanceState: Bundle?) = Unit
    fun onStart() = Unit
    fun onResume() = Unit
    fun onPause() = Unit
    fun onStop() = Unit
    fun onLowMemory() = Unit
    fun onSaveInstanceState(outState: Bundle) = Unit
    fun onDestroy() { map.destroyed = true }

    /** Hands the map over on the main looper, as the real view does once it is ready. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { if (!map.destroyed) callback.onMapReady(map) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x; downY = event.y; lastX = event.x; lastY = event.y; panning = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (!panning && Math.hypot((event.x - downX).toDouble(), (event.y - downY).toDouble()) > slop) {
                    panning = true
                    map.panBegin()
                }
                if (panning) map.pan(lastX - event.x, lastY - event.y)
                lastX = event.x; lastY = event.y
            }
            MotionEvent.ACTION_UP -> when {
                panning -> { panning = false; map.panEnd() }
                event.eventTime - event.downTime >= ViewConfiguration.getLongPressTimeout() -> map.longClick(event.x, event.y)
                else -> map.click(event.x, event.y)
            }
            MotionEvent.ACTION_CANCEL -> if (panning) { panning = false; map.panEnd() }
        }
        return true
    }
}
