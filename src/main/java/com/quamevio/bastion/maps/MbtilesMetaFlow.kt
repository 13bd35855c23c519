/*
 * Adapts a flow of map package lists into a flow of per-package MBTiles metadata.
 */
package com.quamevio.bastion.maps

import com.quamevio.bastion.database.MapPackageEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MbtilesMetaFlow(
    private val flow: Flow<List<MapPackageEntity>>,
    private val model: MapsViewModel,
) : Flow<Map<String, MBTilesProvider.TileMeta>> {
    override suspend fun collect(
        collector: FlowCollector<Map<String, MBTilesProvider.TileMeta>>
    ) {
        // Every collect call wraps the downstream collector in a fresh MbtilesMetaCollector, so
        // one metadata map is emitted per upstream list.
        flow.collect(
            MbtilesMetaCollector(collector, model)
        )
    }
}
