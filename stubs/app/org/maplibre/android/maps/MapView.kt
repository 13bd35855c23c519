// Stand-in for MapLibre Native Android's MapView (org.maplibre.android.maps.MapView): an empty
// FrameLayout that draws nothing. Taps, long presses and one-finger pans are turned into the map's
// click, long-click and move callbacks.
package org.maplibre.android.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.FrameLayout

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

class MapView(context: Context) : FrameLayout(context) {

    private val map = MapLibreMap(this)
    private var panning = false

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean { map.click(e.x, e.y); return true }
        override fun onLongPress(e: MotionEvent) = map.longClick(e.x, e.y)
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            if (!panning) { panning = true; map.panBegin() }
            map.pan(dx, dy)
            return true
        }
    })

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
        gestures.onTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            if (panning) { panning = false; map.panEnd() }
        }
        return true
    }
}
