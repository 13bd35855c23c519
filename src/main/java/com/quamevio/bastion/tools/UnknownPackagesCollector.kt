package com.quamevio.bastion.tools

import com.quamevio.bastion.tools.model.ToolLoadout
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that triggers {@link ToolsViewModel#refreshApps()} when the loadout
 * references a package that is not present in the current {@code installedApps}
 * set. Nothing is triggered while a scan is already running.
 *
 * The collector tracks the most recently refreshed unknown set so that it does
 * not relaunch the refresh on every loadout emit when the set has not changed.
 *
 * @see ToolsViewModel
 */
internal class UnknownPackagesCollector(
    private val viewModel: ToolsViewModel,
    private var lastUnknown: Set<String>,
) : FlowCollector<ToolLoadout?> {

    override suspend fun emit(value: ToolLoadout?) {
        val knownPkgs = viewModel.installedApps.value.map { it.packageName }.toSet()
        // A null loadout yields no entries, so nothing counts as unknown and no refresh starts.
        val entryPkgs = value?.appEntries?.map { it.packageName }.orEmpty()
        val unknownPkgs = entryPkgs.filterNot { it in knownPkgs }.toSet()
        if (unknownPkgs.isNotEmpty() && unknownPkgs != lastUnknown && !viewModel.scanning.value) {
            // Recorded before refreshing, so later emits with the same unknown set are ignored
            // even if this refresh does not resolve them.
            lastUnknown = unknownPkgs
            viewModel.refreshApps()
        }
    }
}
