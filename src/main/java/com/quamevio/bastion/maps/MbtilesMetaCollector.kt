/*
 * Converts each emitted list of map packages into a map from package id to MBTiles metadata, read
 * through the view model's provider, and emits that map downstream.
 */
package com.quamevio.bastion.maps

import com.quamevio.bastion.database.MapPackageEntity
import com.quamevio.bastion.maps.model.MapFormat

import kotlinx.coroutines.flow.FlowCollector

internal class MbtilesMetaCollector<T>(
    collector: FlowCollector<Map<String, MBTilesProvider.TileMeta>>,
    model: MapsViewModel,
): FlowCollector<T> {
    private val model = model
    private val collector = collector
    override suspend fun emit(value: T) {
        val maps = value as List<MapPackageEntity>
        val mbtiles = maps.filter { MapFormat.fromName(it.format) == MapFormat.MBTILES }
        // Packages whose metadata read returns null are dropped, and toMap keeps the last pair for
        // a duplicate id.
        val meta = mbtiles
            .mapNotNull { entity ->
                model.provider.readMetadata(entity.filePath)?.let { entity.id to it }
            }
            .toMap()
        collector.emit(meta)
    }

}
