package com.quamevio.bastion.tools

import com.quamevio.bastion.database.EmergencyPinEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow of pinned-app package names. Projects the pin list to the subset whose
 * {@code kind} is {@code "APP"} and emits their {@code refId}s as a set.
 */
internal class PinnedAppPackagesFlow(
    private val source: Flow<List<EmergencyPinEntity>>,
) : Flow<Set<String>> {

    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Every source emission produces a set, empty when no APP pins exist; duplicate refIds
        // collapse into one entry.
        source.collect { pins ->
            collector.emit(
                pins.filter { it.kind == "APP" }
                    .map { it.refId }
                    .toSet()
            )
        }
    }
}
