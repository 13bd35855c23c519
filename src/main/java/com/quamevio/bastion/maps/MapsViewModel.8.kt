package com.quamevio.bastion.maps

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.quamevio.bastion.database.MapPackageEntity
import com.quamevio.bastion.database.WaypointEntity
import com.quamevio.bastion.maps.model.CoordinateFormat
import com.quamevio.bastion.modules.LinkedDelete
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow

class MapsViewModel(
    application: Application,
) : AndroidViewModel(application) {

    /**
     * A SupervisorJob means one failed import does not cancel the shared scope, so later imports
     * can still start in it.
     */
    private companion object {
        // Shared across view model instances so a bulk import outlives the screen.
        val bulkScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        /**
         * Null until an import starts. It lives in the companion so a new view model sees progress
         * from an import begun by an earlier one.
         */
        val _bulkImport = MutableStateFlow<BulkImportState?>(null)
        /**
         * Null while no import job has been started.
         */
        var bulkJob: Job? = null
    }

    private val searchQuery = MutableStateFlow("")

    /** When on, the list is limited to the active AOR. */
    private val aorOnly = MutableStateFlow(false)

    private val coordinateFormat = MutableStateFlow(CoordinateFormat.DD)

    /**
     * Null means no active AOR is known.
     */
    private val activeAor = MutableStateFlow<String?>(null)

    /** Folded search / AOR-scope / coordinate-format controls driving the filtered list. */
    private data class Controls(
        val query: String,
        val aorOnly: Boolean,
        val activeAor: String?,
        val format: CoordinateFormat,
    )

    /** Progress of a bulk import. */
    data class BulkImportState(
        val running: Boolean,
        val processed: Int,
        val total: Int,
        val imported: Int,
        val duplicates: Int,
        val skipped: Int,
        val cancelled: Boolean = false,
    )

    /**
     * A map package paired with its [MapLayerState]. [isBase] marks the base
     * layer; [isBuiltIn] marks the built-in world map.
     */
    data class ResolvedLayer(
        val pkg: MapPackageEntity,
        val state: MapLayerState,
        val isBase: Boolean,
    ) {
        // Recognised by its fixed id, independent of isBase.
        val isBuiltIn: Boolean get() = pkg.id == "base-world"
    }

    /**
     * Defaults match the flows' starting values.
     */
    data class UiState(
        val waypoints: List<WaypointEntity> = emptyList(),
        val totalCount: Int = 0,
        val searchQuery: String = "",
        val aorOnly: Boolean = false,
        val coordinateFormat: CoordinateFormat = CoordinateFormat.DD,
    )

    /** A waypoint delete that needs the user's answer to [ask] before it goes ahead. */
    data class LinkedWaypointDelete(
        val id: String,
        val title: String,
        val ask: LinkedDelete.Ask,
    )

}
