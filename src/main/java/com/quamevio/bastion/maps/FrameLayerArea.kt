/*
 * Frames the map on a layer package's focus area.
 */
package com.quamevio.bastion.maps

import androidx.compose.runtime.MutableState
import org.maplibre.android.maps.MapLibreMap

private suspend fun frameLayerArea(
    model: MapsViewModel,
    layer: MapsViewModel.ResolvedLayer,
    mapRef: MutableState<MapLibreMap?>,
) {
    // No area, or no map yet, means nothing happens.
    val area = model.packageFocusArea(layer.pkg.id) ?: return
    mapRef.value?.let { frameArea(it, area) }
}
