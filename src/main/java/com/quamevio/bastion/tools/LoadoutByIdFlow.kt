package com.quamevio.bastion.tools

import com.quamevio.bastion.tools.model.ToolLoadout
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow that emits the loadout whose id matches {@code loadoutId}. Emits
 * {@code null} when no match exists.
 */
internal class LoadoutByIdFlow(
    private val source: Flow<List<ToolLoadout>>,
    private val loadoutId: String,
) : Flow<ToolLoadout?> {

    override suspend fun collect(collector: FlowCollector<ToolLoadout?>) {
        // Emits once per source list, so an unchanged match is emitted again; duplicate ids
        // resolve to the first.
        source.collect { loadouts ->
            collector.emit(loadouts.firstOrNull { it.id == loadoutId })
        }
    }
}
