package com.quamevio.bastion.maps

import android.app.Application
import android.content.Context
import androidx.compose.runtime.Immutable
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quamevio.bastion.database.AnnotationEntity
import com.quamevio.bastion.database.BastionDatabase
import com.quamevio.bastion.database.EmergencyPinKind
import com.quamevio.bastion.database.MapPackageEntity
import com.quamevio.bastion.emergency.EmergencyPinRepository
import com.quamevio.bastion.modules.LinkedDelete
import com.quamevio.bastion.modules.LinkedDeletes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MapsViewModel(application: Application) : AndroidViewModel(application) {

    private companion object

    /** A map package together with its layer state (null when it has no state row). */
    @Immutable
    data class ResolvedLayer(
        val pkg: MapPackageEntity,
        val state: MapLayerState?,
        val cacheBytes: Long
    )

    private val db = BastionDatabase.getInstance(application)

    /**
     * These are passed as lambdas so that neither is read during construction. linkedDeletes is
     * declared further down, and reading it here would hit its not-yet-initialised lazy delegate.
     */
    private val waypointRepo = WaypointRepository(
        waypointDao = db.waypointDao(),
        pinDao = db.entityPinDao(),
        annotations = { db.annotationDao() },
        linkedDeletes = { linkedDeletes },
        crypto = WaypointCrypto(VaultCrypto(application))
    )
    private val provider = MBTilesProvider(application)
    private val emergencyPins = EmergencyPinRepository(
        prefs = buildUnencryptedPrefs(application),
        packageDao = db.mapPackageDao(),
        layerStateDao = db.mapLayerStateDao(),
        waypointDao = db.waypointDao(),
        profileDao = db.profileDao(),
        moduleDao = db.moduleDao(),
    )
    /**
     * Pins made from this view model go to this profile. It starts as the default profile.
     */
    private val activeProfileId = MutableStateFlow(BastionDatabase.DEFAULT_PROFILE_ID)

    /** The prefs file [MapFocusHandoff] signals Maps on. */
    private val prefs = application.getSharedPreferences("bastion_settings", Context.MODE_PRIVATE)

    val tileLayers: StateFlow<List<ResolvedLayer>> =
        db.mapPackageDao().getAll()
            .combine(db.mapLayerStateDao().getAll()) { pkgs, states ->
                val stateById = states.associateBy { it.packageId }
                pkgs.map { pkg ->
                    ResolvedLayer(
                        pkg = pkg,
                        state = stateById[pkg.id],
                        cacheBytes = provider.cacheBytesFor(pkg.id)
                    )
                }
            }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Annotation layer ids whose **whole layer** is emergency-pinned. */
    val pinnedLayerIds: StateFlow<Set<String>> =
        emergencyPins.pinnedRowIds(EmergencyPinKind.ANNOTATION_LAYER)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptySet())

    fun unpinAnnotation(annotationId: String) {
        viewModelScope.launch {
            emergencyPins.unpinEverywhere(EmergencyPinKind.ANNOTATION, annotationId)
        }
    }

    /** Burn-pin a whole annotation **layer**, for the active profile or, with [global], everywhere. */
    fun pinAnnotationLayer(layerId: String, global: Boolean) {
        viewModelScope.launch {
            emergencyPins.pin(
                EmergencyPinKind.ANNOTATION_LAYER,
                layerId,
                global,
                activeProfileId.value,
            )
        }
    }

    /** Drop a whole-layer pin from every profile that pinned it. */
    fun unpinAnnotationLayer(layerId: String) {
        viewModelScope.launch {
            emergencyPins.unpinEverywhere(EmergencyPinKind.ANNOTATION_LAYER, layerId)
        }
    }
    /**
     * Hands the Maps tab an annotation **layer** id to bring into view; consuming clears
     * the request.
     */
    fun requestAnnotationLayerFocus(id: String) =
        MapFocusHandoff.requestLayer(prefs, id)

    fun consumeAnnotationLayerFocus(): String =
        MapFocusHandoff.consumeLayer(prefs)

    /** The items on an annotation layer, read once. */
    suspend fun layerAnnotationsOnce(layerId: String): List<AnnotationEntity> =
        db.annotationDao().getForLayer(layerId)

    /**
     * A waypoint delete waiting on the user's answer about its linked items. Set → the
     * caller shows [title]'s dialog; null → not waiting.
     */
    data class LinkedWaypointDelete(
        val id: String,
        val title: String,
        val ask: LinkedDelete.Ask,
    )

    private val _linkedDelete = MutableStateFlow<LinkedWaypointDelete?>(null)
    val linkedDelete: StateFlow<LinkedWaypointDelete?> = _linkedDelete

    /** The linked-items helper behind waypoint deletes, built on first use. */
    private val linkedDeletes: LinkedDeletes by lazy { LinkedDeletes.of(getApplication<Application>()) }

    /**
     * Delete a waypoint. When it has linked items to decide on, asks first ([linkedDelete]);
     * otherwise deletes now.
     */
    fun deleteWaypoint(id: String) {
        viewModelScope.launch {
            // A null ask means there are no linked items to decide on, so the delete goes ahead
            // with no dialog.
            val ask = withContext(Dispatchers.IO) { linkedDeletes.ask(listOf(id)) }
            if (ask == null) {
                waypointRepo.delete(id)
                return@launch
            }
            // Name it by the waypoint's title when it has a non-blank one; a generic name otherwise.
            val title = withContext(Dispatchers.IO) { db.waypointDao().getTitle(id) }
            // A null or blank title falls back to "This waypoint".
            val name = title?.takeIf { it.isNotBlank() } ?: "This waypoint"
            _linkedDelete.value = LinkedWaypointDelete(id, name, ask)
        }
    }

    /**
     * The user answered the linked-waypoint delete dialog. [choice] is null on Cancel
     * (nothing deleted); otherwise the waypoint is deleted, and only when the user chose
     * [LinkedDelete.Choice.REMOVE_LINKS] are its links removed too.
     */
    fun answerLinkedDelete(choice: LinkedDelete.Choice?) {
        // Clearing the pending request before any work means a second answer to the same dialog
        // returns here and does nothing, and a Cancel drops the request without deleting.
        val pending = _linkedDelete.value ?: return
        _linkedDelete.value = null
        if (choice == null) return
        viewModelScope.launch {
            // The waypoint is deleted first, and links are removed only for REMOVE_LINKS. Any
            // other non-null choice keeps the links.
            waypointRepo.delete(pending.id)
            if (choice == LinkedDelete.Choice.REMOVE_LINKS) {
                linkedDeletes.removeLinks(pending.ask)
            }
        }
    }

    /**
     * Hands the Maps tab a waypoint id to bring into view; consuming clears the request.
     */
    fun requestWaypointFocus(id: String) =
        MapFocusHandoff.requestWaypoint(prefs, id)

    /** Hands the Maps tab a package id to bring into view. */
    fun requestPackageFocus(id: String) =
        MapFocusHandoff.requestPackage(prefs, id)

    fun consumePackageFocus(): String =
        MapFocusHandoff.consumePackage(prefs)

    /**
     * The area a map layer should frame when jumping to a package, built on the IO
     * dispatcher from the pack's requested bounds, its full bounds and whether it covers
     * the world.
     *
     * Null when the package has no readable bounds. It also turns the layer on when its
     * state says it is hidden.
     */
    suspend fun packageFocusArea(pkgId: String): LayerFocus.Area? {
        val area = withContext(Dispatchers.IO) {
            // An unknown package id yields a null area, so the method returns before it touches
            // layer visibility.
            val pkg = db.mapPackageDao().getById(pkgId) ?: return@withContext null
            val meta = provider.readMetadata(pkg.filePath)
            LayerFocus.area(
                requestedJson = meta?.requestedBoundsJson,
                fullJson = pkg.boundsJson,
                coversWorld = meta?.coversWorld == true,
            )
        } ?: return null
        // This reads the cached snapshot of tileLayers. If nothing is collecting it, the snapshot
        // may still be the empty initial list, so no state is found and visibility is left
        // unchanged. A package with no state row is also left alone.
        val state = tileLayers.value.firstOrNull { it.pkg.id == pkgId }?.state
        if (state != null && !state.visible) setLayerVisible(pkgId, true)
        return area
    }

    fun consumeWaypointFocus(): String =
        MapFocusHandoff.consumeWaypoint(prefs)
}
