/*
 * Pairs each map package with its resolved layer state and base flag, sorted by state order.
 */
package com.quamevio.bastion.maps

import com.quamevio.bastion.database.MapPackageEntity

internal suspend fun resolveTileLayers(
    maps: List<MapPackageEntity>,
    saved: Map<String, MapLayerState>,
    selectedId: String?,
): List<MapsViewModel.ResolvedLayer> {
    // A null selectedId, or one that matches no map, becomes base-world; if no package has that id
    // either, no layer is base.
    val chosen =
        selectedId?.takeIf { id -> maps.any { it.id == id } } ?: "base-world"
    val resolved = LayerOrder.resolve(maps.map { it.id }, saved, "base-world")
    return maps
        .map { map ->
            val isBase = map.id == chosen
            val state = resolved.getValue(map.id)
            MapsViewModel.ResolvedLayer(map, state, isBase)
        }
        .sortedBy { it.state.order }
}
