package com.quamevio.bastion.maps

import androidx.compose.runtime.MutableState
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap

/**
 * Resolves the layer package's focus area and frames it on the live map.
 * No-op when the package has no stored area or the map ref is still null.
 */
internal suspend fun focusLayerArea(
    model: MapsViewModel,
    layer: MapsViewModel.ResolvedLayer,
    mapRef: MutableState<MapLibreMap?>,
) {
    // A missing stored area ends here, before the map ref is read.
    val area = model.packageFocusArea(layer.pkg.id) ?: return
    // A null map ref skips framing silently; nothing is retried.
    mapRef.value?.frameArea(area)
}

/** Animates the camera onto [area]'s bounds, leaving a small margin. */
internal fun MapLibreMap.frameArea(area: LayerFocus.Area) {
    val bounds = LatLngBounds.from(area.north, area.east, area.south, area.west)
    animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 48))
}
