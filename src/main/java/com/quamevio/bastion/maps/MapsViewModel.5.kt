package com.quamevio.bastion.maps

import android.app.Application
import android.content.SharedPreferences
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.maps.model.MapFormat
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MapsViewModel(app: Application) : AndroidViewModel(app) {

    private val prefs: SharedPreferences
    private val waypointRepo: WaypointRepository

    private val mapPackages: MapPackageRepository
    private val layerStore: LayerStateStore

    fun moveLayer(pkgId: String, up: Boolean) {
        val layers = tileLayers.value
        val ids = layers.map { it.pkg.id }
        // A null result means no reorder applies, and the saved state is left untouched.
        val reordered = LayerOrder.move(ids, pkgId, up) ?: return
        val next = layerStates.value.toMutableMap()
        layers.forEach { l ->
            val cur = next[l.pkg.id] ?: l.state
            next[l.pkg.id] = cur.copy(order = reordered.getValue(l.pkg.id).toInt())
        }
        layerStates.value = next
        layerStore.save(next.values)
    }

    /* -------------------- Map import -------------------- */

    val importEvents = Channel<MapImportResult>(capacity = Channel.BUFFERED)

    fun importMap(uri: Uri, activeProfile: OperationalProfile, formatHint: MapFormat? = null) {
        viewModelScope.launch {
            // The send suspends in the view model scope if the buffer is full.
            importEvents.send(mapPackages.importFrom(uri, activeProfile, formatHint))
        }
    }

    fun saveCotAsWaypoint(lat: Double, lng: Double, label: String, activeProfile: OperationalProfile) {
        viewModelScope.launch {
            waypointRepo.create(label = label, lat = lat, lng = lng, description = "", activeProfile = activeProfile)
        }
    }

    /** Current bulk-import state; non-null while running or showing a completed/cancelled summary. */
    val bulkImport: StateFlow<BulkImportState?> = _bulkImport.asStateFlow()

    /**
     * Import every supported map package found in a tree URI.
     * Runs sequentially, one [MapPackageRepository.importFrom] at a time; observe [bulkImport]
     * for per-file [BulkImportState] progress. Re-tapping while a run is in progress is ignored.
     */
    fun importFolder(treeUri: Uri, activeProfile: OperationalProfile) {
        // A second tap while a run is active is ignored, so only one bulk job runs at a time.
        if (bulkJob?.isActive == true) return
        bulkJob = bulkScope.launch {
            val listing = mapPackages.listImportableTree(treeUri)
            var imported = 0
            var duplicates = 0
            // Files the listing could not handle start out counted as failures, so failed can be
            // non-zero before any import runs.
            var failed = listing.unsupportedCount
            val total = listing.supported.size
            _bulkImport.value = BulkImportState(inProgress = true, processed = 0, total = total, imported = 0, duplicates = 0, failed = failed)
            var processed = 0
            try {
                for (entry in listing.supported) {
                    // Checked before each file, so cancelFolderImport stops the loop before the
                    // next file starts.
                    ensureActive()
                    when (mapPackages.importFrom(entry.uri, activeProfile)) {
                        is MapImportResult.Success -> imported++
                        is MapImportResult.Duplicate -> duplicates++
                        else -> failed++
                    }
                    processed++
                    _bulkImport.value = BulkImportState(inProgress = true, processed = processed, total = total, imported = imported, duplicates = duplicates, failed = failed)
                }
            } finally {
                // Runs on cancellation and on a thrown import too, so the summary is always
                // published. cancelled is derived from the count: 3 of 5 files processed gives
                // cancelled = true.
                _bulkImport.value = BulkImportState(inProgress = false, processed = processed, total = total, imported = imported, duplicates = duplicates, failed = failed, cancelled = processed < total)
            }
        }
    }

    /** Cancel an in progress [importFolder] run; already-processed files stay imported. */
    fun cancelFolderImport() { bulkJob?.cancel() }

    /** Dismiss the [importFolder] summary. */
    fun dismissFolderImportSummary() {
        _bulkImport.value = null
    }

    /** Set this layer as the sole active base map. */

    fun promoteToBase(pkgId: String) {
        val next = layerStates.value.toMutableMap()
        // With no tile layers this falls back to 0 and the new base gets order -1. With orders 2
        // and 5 it gets 1.
        val belowOrder = tileLayers.value.minOfOrNull { it.state.order } ?: 0
        // Give the new base an order below every current layer
        next[pkgId] = (next[pkgId] ?: MapLayerState.default(pkgId, belowOrder - 1)).copy(visible = true, order = belowOrder - 1)
        // Hide the current implicit base so only one base is visible
        effectiveBaseId()?.let { b -> if (b != pkgId) {
            next[b] = (next[b] ?: MapLayerState.default(b, belowOrder)).copy(visible = false)
        } }
        // If choosing base-world, treat as reset to default
        if (pkgId == "base-world") { baseId.value = null; prefs.edit().remove("map_base_pkg_id").apply() }
        else { baseId.value = pkgId; prefs.edit().putString("map_base_pkg_id", pkgId).apply() }
        layerStates.value = next
        layerStore.save(next.values)
    }

}
