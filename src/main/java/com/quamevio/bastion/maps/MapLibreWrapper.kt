package com.quamevio.bastion.maps

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Point
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style

// Zoom used when no camera position has been saved yet.
private const val DEFAULT_ZOOM = 1.0
private const val KEY_LAST_CENTER_LAT = "map_last_center_lat"
private const val KEY_LAST_CENTER_LNG = "map_last_center_lng"
private const val KEY_LAST_ZOOM = "map_last_zoom"

/**
 * The MapLibre base-map composable.
 *
 * [baseStyleJson] overrides the default background-only style; when it is
 * null a flat style in the theme's background color is used.
 *
 * [onMapReady] fires once the default (or custom) style has loaded.
 * [onCameraIdle] fires after the camera settles, and once with the initial
 * position after the first style has loaded. [onLongClick]/[onMapClick]
 * report map taps/long-presses as geographic coordinates. [onDoubleTap]
 * receives the screen position of a double tap; by default it zooms in by
 * one level around that point.
 */
@Composable
fun MapLibreWrapper(
    modifier: Modifier = Modifier,
    baseStyleJson: String? = null,
    onMapReady: (MapLibreMap, Style) -> Unit = { _, _ -> },
    onCameraIdle: (latitude: Double, longitude: Double, zoom: Double) -> Unit = { _, _, _ -> },
    onLongClick: (latitude: Double, longitude: Double) -> Unit = { _, _ -> },
    onMapClick: (latitude: Double, longitude: Double) -> Boolean = { _, _ -> false },
    onDoubleTap: (MapLibreMap, Float, Float) -> Unit = { map, x, y ->
        map.animateCamera(CameraUpdateFactory.zoomBy(1.0, Point(x.toInt(), y.toInt())))
    },
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val prefs = remember { context.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE) }

    // rememberUpdatedState so the long-lived map callbacks always see the
    // latest lambdas without re-registering listeners on recomposition.
    val currentOnMapReady by rememberUpdatedState(onMapReady)
    val currentOnCameraIdle by rememberUpdatedState(onCameraIdle)
    val currentOnLongClick by rememberUpdatedState(onLongClick)
    val currentOnMapClick by rememberUpdatedState(onMapClick)
    val currentOnDoubleTap by rememberUpdatedState(onDoubleTap)

    val background = MaterialTheme.colorScheme.background
    val backgroundColor = remember(background) {
        // 0xRRGGBB hex string for the style spec (alpha dropped deliberately).
        "#%06X".format(0xFFFFFF and background.toArgb())
    }
    val currentBaseStyleJson by rememberUpdatedState(baseStyleJson)
    val currentBackgroundColor by rememberUpdatedState(backgroundColor)

    // Single-slot arrays survive recomposition and can be written from the async map callback
    // without triggering recomposition.
    val mapHolder = remember { arrayOfNulls<MapLibreMap>(1) }
    val styleHolder = remember { arrayOfNulls<String>(1) }

    val mapView = remember {
        // MapLibre must be initialized before the first MapView is constructed.
        MapLibre.getInstance(context)
        MapView(context).apply {
            // The remaining lifecycle calls come from the DisposableEffect below.
            onCreate(null)
            getMapAsync { map ->
                mapHolder[0] = map
                map.uiSettings.isLogoEnabled = false
                // MapLibre's native double-tap zoom is disabled; the custom
                // detector reports the double tap on the up event instead and
                // leaves the touch unconsumed for the map's own gestures.
                map.uiSettings.isDoubleTapGesturesEnabled = false
                val doubleTapDetector = GestureDetector(
                    context,
                    object : GestureDetector.SimpleOnGestureListener() {
                        override fun onDoubleTapEvent(event: MotionEvent): Boolean {
                            if (event.actionMasked == MotionEvent.ACTION_UP) {
                                currentOnDoubleTap(map, event.x, event.y)
                            }
                            return true
                        }
                    },
                )
                setOnTouchListener { _, event ->
                    doubleTapDetector.onTouchEvent(event)
                    false
                }
                map.uiSettings.isAttributionEnabled = false
                // The camera is restored before the style loads, so the initial idle report
                // carries the restored position.
                map.cameraPosition = restoreCamera(prefs)
                map.addOnCameraIdleListener {
                    val center = map.cameraPosition.target ?: return@addOnCameraIdleListener
                    currentOnCameraIdle(center.latitude, center.longitude, map.cameraPosition.zoom)
                }
                map.addOnMapLongClickListener { point ->
                    currentOnLongClick(point.latitude, point.longitude)
                    // Returning true consumes the long-press.
                    true
                }
                // The caller's Boolean is returned as-is; true consumes the click.
                map.addOnMapClickListener { point ->
                    currentOnMapClick(point.latitude, point.longitude)
                }

                val initialStyle = currentBaseStyleJson ?: emptyStyleJson(currentBackgroundColor)
                // Recorded here so the LaunchedEffect sees this style as already applied.
                styleHolder[0] = initialStyle
                map.setStyle(Style.Builder().fromJson(initialStyle)) { style ->
                    currentOnMapReady(map, style)
                    // Report the initial camera position once the style has loaded.
                    map.cameraPosition.target?.let {
                        currentOnCameraIdle(it.latitude, it.longitude, map.cameraPosition.zoom)
                    }
                }
            }
        }
    }

    // The factory hands back the same remembered MapView, so the view is never recreated on
    // recomposition.
    AndroidView(factory = { mapView }, modifier = modifier)

    // Apply a new base style when it (or the fallback background) changes.
    LaunchedEffect(baseStyleJson, backgroundColor) {
        // Before getMapAsync has delivered the map there is nothing to restyle, so the effect
        // returns without doing anything.
        val map = mapHolder[0] ?: return@LaunchedEffect
        val nextStyle = baseStyleJson ?: emptyStyleJson(backgroundColor)
        // setStyle reloads the whole map and fires onMapReady again, so an unchanged style string
        // is skipped. This also stops a second load when the effect runs after the getMapAsync
        // callback has already applied the initial style.
        if (nextStyle == styleHolder[0]) return@LaunchedEffect
        styleHolder[0] = nextStyle
        map.setStyle(Style.Builder().fromJson(nextStyle)) { style ->
            currentOnMapReady(map, style)
        }
    }

    // Persist the last camera state across app restarts and keep MapView's
    // lifecycle coupled to the lifecycle owner's.
    DisposableEffect(lifecycleOwner) {
        // addObserver replays events up to the owner's current state, so a lifecycle already
        // started or resumed still drives onStart/onResume here.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> {
                    // The camera is saved on pause because a paused app may be killed without
                    // disposal running.
                    mapHolder[0]?.let { saveCamera(prefs, it) }
                    mapView.onPause()
                }
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The camera is saved before onDestroy so it is read while the map still exists.
        onDispose {
            mapHolder[0]?.let { saveCamera(prefs, it) }
            lifecycleOwner.lifecycle.removeObserver(observer)
            mapView.onDestroy()
        }
    }
}

/** The offline baseline: a flat background in the given color, with no
 *  sources and only a local glyph path. */
private fun emptyStyleJson(backgroundHex: String): String =
    """
    {
      "version": 8,
      "name": "bastion-offline-base",
      "glyphs": "asset://maps/glyphs/{fontstack}/{range}.pbf",
      "sources": {},
      "layers": [
        {
          "id": "background",
          "type": "background",
          "paint": { "background-color": "$backgroundHex" }
        }
      ]
    }
    """.trimIndent()

private fun saveCamera(prefs: SharedPreferences, map: MapLibreMap) {
    val position = map.cameraPosition
    // Without a target nothing is written, so the previously saved values remain.
    val center = position.target ?: return
    // Coordinates are narrowed to Float, which keeps about 7 significant digits.
    prefs.edit()
        .putFloat(KEY_LAST_CENTER_LAT, center.latitude.toFloat())
        .putFloat(KEY_LAST_CENTER_LNG, center.longitude.toFloat())
        .putFloat(KEY_LAST_ZOOM, position.zoom.toFloat())
        .apply()
}

/**
 * Each key falls back on its own; with nothing saved the camera opens at 0,0 with DEFAULT_ZOOM.
 */
private fun restoreCamera(prefs: SharedPreferences): CameraPosition =
    CameraPosition.Builder()
        .target(
            LatLng(
                prefs.getFloat(KEY_LAST_CENTER_LAT, 0f).toDouble(),
                prefs.getFloat(KEY_LAST_CENTER_LNG, 0f).toDouble(),
            ),
        )
        .zoom(prefs.getFloat(KEY_LAST_ZOOM, DEFAULT_ZOOM.toFloat()).toDouble())
        .build()
