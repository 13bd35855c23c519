package com.quamevio.bastion.maps

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quamevio.bastion.core.enterprise.EnterpriseIdentityStore
import com.quamevio.bastion.core.enterprise.EnterpriseRole
import com.quamevio.bastion.core.license.LicenseManager
import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.database.AnnotationEntity
import com.quamevio.bastion.database.AnnotationLayerEntity
import com.quamevio.bastion.database.AnnotationType
import com.quamevio.bastion.database.BastionDatabase
import com.quamevio.bastion.database.EmergencyPinKind
import com.quamevio.bastion.database.MapPackageEntity
import com.quamevio.bastion.database.WaypointEntity
import com.quamevio.bastion.emergency.EmergencyPinRepository
import com.quamevio.bastion.maps.model.CoordinateFormat
import com.quamevio.bastion.maps.model.MapFormat
import com.quamevio.bastion.modules.LinkedDelete
import com.quamevio.bastion.modules.LinkedDeletes
import com.quamevio.bastion.sync.RecallSender
import com.quamevio.bastion.sync.SyncIndexStore
import com.quamevio.bastion.sync.provisioning.ProvisioningBundle
import com.quamevio.bastion.sync.provisioning.RevocationStore
import java.io.File
import com.quamevio.bastion.ui.theme.CategorySwatch
import com.quamevio.bastion.ui.theme.ForestGreen
import com.quamevio.bastion.ui.theme.GoldLight
import com.quamevio.bastion.ui.theme.PhoenixGold
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.maplibre.android.maps.Style
import org.maplibre.geojson.Point

/**
 * Needed for flatMapLatest on the pinned-id flows.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class MapsViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The same preferences file backs the layer store, revocation, license and enterprise stores
     * below, so keys must stay distinct.
     */
    private val prefs = app.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)
    private val db = BastionDatabase.getInstance(app)
    private val waypointRepo = WaypointRepository(db.waypointDao())
    private val mapPackages = MapPackageRepository.create(app, db.mapPackageDao())
    private val annotationRepo = AnnotationRepository(db.annotationLayerDao(), db.annotationDao())
    private val provider = MBTilesProvider()
    private val layerStore = LayerStateStore(prefs)

    // ---- Waypoints ----
    private val searchQuery = MutableStateFlow("")
    private val aorOnly = MutableStateFlow(false)
    private val coordinateFormat = MutableStateFlow(
        CoordinateFormat.fromName(prefs.getString(PREF_COORD_FORMAT, null)),
    )
    private val activeAor = MutableStateFlow<String?>(null)
    private val activeProfileId = MutableStateFlow<String?>(null)

    private val controls: Flow<Controls> =
        combine(searchQuery, aorOnly, activeAor, coordinateFormat, ::Controls)

    /**
     * WhileSubscribed(5_000) keeps the upstream running for 5 s after the last collector leaves,
     * so a quick resubscribe reuses it. Until the first emission collectors see UiState().
     */
    val uiState: StateFlow<UiState> = combine(
        waypointRepo.observeAll(),
        controls,
    ) { all, c ->
        UiState(
            waypoints = c.filter(all),
            totalCount = all.size,
            searchQuery = c.query,
            aorOnly = c.aorOnly,
            coordinateFormat = c.format,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), UiState())

    // Unfiltered waypoint list.
    val mapWaypoints: StateFlow<List<WaypointEntity>> =
        waypointRepo.observeAll()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Includes hidden layers; visibility filtering happens only in visibleAnnotations.
     */
    val annotationLayers: StateFlow<List<AnnotationLayerEntity>> =
        annotationRepo.observeLayers()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Annotations whose layer is currently visible.
    val visibleAnnotations: StateFlow<List<AnnotationEntity>> = combine(
        annotationRepo.observeLayers(),
        annotationRepo.observeAnnotations(),
    ) { layers, annotations ->
        val visibleIds = layers.filter { it.visible }.map { it.id }.toSet()
        // An annotation whose layer id matches no layer is dropped along with those on hidden
        // layers.
        annotations.filter { it.layerId in visibleIds }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    fun setAnnotationLayerVisible(id: String, visible: Boolean): Job =
        viewModelScope.launch { annotationRepo.setLayerVisible(id, visible) }

    private val _editLayerId = MutableStateFlow<String?>(null)
    val editLayerId: StateFlow<String?> = _editLayerId.asStateFlow()
    private val _droppedPins = MutableStateFlow<List<String>>(emptyList())
    /**
     * Eagerly starts collecting at construction and keeps it for the ViewModel's lifetime.
     */
    val droppedPinCount: StateFlow<Int> =
        _droppedPins.map { it.size }.stateIn(viewModelScope, SharingStarted.Eagerly, 0)
    /**
     * Read once at construction; later preference writes reach this flow only through this
     * ViewModel.
     */
    private val _placeAtCrosshair = MutableStateFlow(prefs.getBoolean(PREF_PLACE_CROSSHAIR, false))
    val placeAtCrosshair: StateFlow<Boolean> = _placeAtCrosshair.asStateFlow()
    // Selected base package id; null means the default base.
    private val baseId = MutableStateFlow<String?>(prefs.getString(PREF_BASE_PKG, null))
    // Per-package layer state, loaded from [layerStore].
    private val layerStates = MutableStateFlow(layerStore.load())

    /**
     * Every package, hidden ones and the base included (marked [ResolvedLayer.isBase]); packages
     * with no stored layer state get resolved defaults. Lower order comes first in the result.
     */
    val tileLayers: StateFlow<List<ResolvedLayer>> = combine(
        db.mapPackageDao().observeAll(),
        layerStates,
        baseId,
    ) { packages, states, base -> resolveTileLayers(packages, states, base)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Tile metadata per package id, read off the main thread.
    val layerMeta: StateFlow<Map<String, MBTilesProvider.TileMeta>> = db.mapPackageDao().observeAll()
        .map { packages ->
            packages.filter { MapFormat.fromName(it.format) == MapFormat.MBTILES }
                .mapNotNull { pkg -> provider.readMetadata(pkg.filePath)?.let { pkg.id to it } }.toMap()
        }
        .flowOn(Dispatchers.IO).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())

    private val appliedPkgIds = mutableSetOf<String>()
    private val appliedOutlineIds = mutableSetOf<String>()
    private val metaCache = mutableMapOf<String, MBTilesProvider.TileMeta>()
    private val metaVersion = mutableMapOf<String, String>()
    private val overlayCache = mutableMapOf<String, KmlParser.KmlDocument>()
    private val _activeAttributions = MutableStateFlow<List<MapCredits.Credit>>(emptyList())
    val activeAttributions: StateFlow<List<MapCredits.Credit>> =
        _activeAttributions.asStateFlow()
    private val _omtPacks = MutableStateFlow<List<OmtStyle.Pack>>(emptyList())
    val omtPacks: StateFlow<List<OmtStyle.Pack>> = _omtPacks.asStateFlow()
    // Overlay colours, resolved once from the theme.
    private val overlayLineArgb = PhoenixGold.toArgb()
    private val overlayFillArgb = ForestGreen.toArgb()
    private val overlayPointArgb = GoldLight.toArgb()

    // ---- Map-import feedback: one-shot events ----
    private val importEvents = Channel<MapImportResult>(Channel.BUFFERED)
    val importResults: Flow<MapImportResult> = importEvents.receiveAsFlow()
    private val noticeEvents = Channel<String>(Channel.BUFFERED)
    val notices: Flow<String> = noticeEvents.receiveAsFlow()
    /** Id of the package currently being converted, or null. */
    private val _converting = MutableStateFlow<String?>(null)
    val converting: StateFlow<String?> = _converting.asStateFlow()

    init {
        viewModelScope.launch {
            mapPackages.installBundledBaseIfPresent()?.let { bundled ->
                // A newly installed bundled base goes below every existing layer;
                // it stays hidden when another base is already selected.
                if (bundled.id !in layerStates.value) {
                    // Always one below the lowest existing order and never above -1: orders {2, 5}
                    // give -1, {-3, 1} give -4, and no layers at all give -1.
                    val below = (layerStates.value.values.map { it.order }.minOrNull() ?: 0).coerceAtMost(0) - 1
                    // Visible only when no base is selected yet or this package is already the
                    // selected base; otherwise it is stored hidden.
                    val isBase = baseId.value == null || baseId.value == bundled.id
                    mutateLayer(bundled.id) { it.copy(visible = isBase, order = below) }
                }
            }
            // The legacy single base becomes a hidden layer.
            mapPackages.migrateLegacyBase()?.let { setLayerVisible(it.id, false) }
        }
    }

    private var sectionVisit = -1L

    /**
     * Exposes the companion flow, so the state persists after this ViewModel is cleared.
     */
    val bulkImport: StateFlow<BulkImportState?> = _bulkImport.asStateFlow()

    private val revocationStore = RevocationStore(prefs)
    private val license = LicenseManager(prefs)
    private val enterpriseStore = EnterpriseIdentityStore(prefs)
    private val emergencyPins = EmergencyPinRepository(db.emergencyPinDao())

    /**
     * Switching profile cancels the previous profile's query. The initial null id is passed
     * through as is.
     */
    val pinnedWaypointIds: StateFlow<Set<String>> = activeProfileId
        .flatMapLatest { profileId -> emergencyPins.observePinnedWaypointIds(profileId) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptySet())

    val pinnedAnnotationIds: StateFlow<Set<String>> = activeProfileId
        .flatMapLatest { profileId -> emergencyPins.observePinnedAnnotationIds(profileId) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptySet())

    val pinnedLayerIds: StateFlow<Set<String>> = activeProfileId
        .flatMapLatest { profileId -> emergencyPins.observePinnedLayerIds(profileId) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptySet())

    /** The map row parked for linked-waypoint cleanup, or null. */
    private val _linkedDelete = MutableStateFlow<LinkedWaypointDelete?>(null)
    val linkedDelete: StateFlow<LinkedWaypointDelete?> = _linkedDelete.asStateFlow()

    /**
     * Built on first use, not at construction.
     */
    private val linkedDeletes: LinkedDeletes by lazy { LinkedDeletes.of(getApplication<Application>()) }

    // ---- Annotation layers and editing ----

    fun deleteAnnotationLayer(id: String) = viewModelScope.launch {
        annotationRepo.deleteLayer(id)
        // Drop any emergency pins that still point at the deleted layer.
        emergencyPins.unpinEverywhere(EmergencyPinKind.ANNOTATION_LAYER, id)
    }

    /**
     * Move a layer one step up or down the active list by swapping its sort
     * order with that of its neighbour.
     */
    fun moveAnnotationLayer(id: String, up: Boolean) {
        viewModelScope.launch {
            val current = annotationLayers.value
            val fromIndex = current.indexOfFirst { it.id == id }
            if (fromIndex < 0) return@launch
            // Index 0 cannot move up and the last index cannot move down; both cases return
            // without writing.
            val toIndex = if (up) fromIndex - 1 else fromIndex + 1
            if (toIndex < 0 || toIndex >= current.size) return@launch
            val mine = current[fromIndex]
            val theirs = current[toIndex]
            // The two layers trade sort orders. If both already share the same value, the list
            // order stays unchanged.
            annotationRepo.setLayerSortOrder(mine.id, theirs.sortOrder)
            annotationRepo.setLayerSortOrder(theirs.id, mine.sortOrder)
        }
    }

    /** Re-stacks the annotation layers from the sheet's [topFirst] arrangement. */
    fun setAnnotationLayerOrder(topFirst: List<String>) {
        viewModelScope.launch {
            val orders = LayerOrder.annotationOrders(annotationLayers.value.map { it.sortOrder }, topFirst)
            orders.forEach { (id, order) -> annotationRepo.setLayerSortOrder(id, order) }
        }
    }

    fun createAndEditLayer(name: String) {
        viewModelScope.launch {
            // The name is trimmed and the layer joins the current AOR. Editing switches to it only
            // after the id exists.
            val id = annotationRepo.createLayer(name.trim(), activeAor.value)
            _editLayerId.value = id
            _droppedPins.value = emptyList()
        }
    }
    /**
     * Clearing the dropped pins keeps undo from reaching pins from an earlier editing session.
     */
    fun editLayer(id: String) { _editLayerId.value = id; _droppedPins.value = emptyList() }
    fun endEdit() { _editLayerId.value = null; _droppedPins.value = emptyList() }
    fun setPlaceAtCrosshair(on: Boolean) {
        _placeAtCrosshair.value = on
        // This key must match the one read when _placeAtCrosshair is created, so the choice
        // survives restarts.
        prefs.edit().putBoolean(PREF_PLACE_CROSSHAIR, on).apply()
    }
    fun undoLastPin() {
        // An empty list makes undo a no-op. The id leaves the list before its annotation is
        // deleted, so repeated taps move back through earlier pins.
        val id = _droppedPins.value.lastOrNull() ?: return
        _droppedPins.value = _droppedPins.value.dropLast(1)
        deleteAnnotation(id)
    }
    fun layerObjects(layerId: String): Flow<List<AnnotationEntity>> = annotationRepo.observeAnnotationsForLayer(layerId)
    suspend fun annotationById(id: String?): AnnotationEntity? = id?.let { annotationRepo.annotation(it) }

    fun requestAnnotationFocus(id: String) = MapFocusHandoff.requestAnnotation(prefs, id)
    fun consumeAnnotationFocus(): String? = MapFocusHandoff.consumeAnnotation(prefs)

    // ---- Annotations on layers ----
    fun addShape(layerId: String, type: AnnotationType, geometryJson: String, notes: String, colorToken: String?) {
        viewModelScope.launch {
            annotationRepo.addAnnotation(layerId, type, geometryJson, notes, colorToken, null)
        }
    }

    fun addPin(layerId: String, lat: Double, lng: Double, notes: String, colorToken: String?, icon: String?) {
        viewModelScope.launch {
            // Point.fromLngLat takes longitude first, so lng comes before lat here.
            val geom = Point.fromLngLat(lng, lat).toJson()
            val id = annotationRepo.addAnnotation(layerId, AnnotationType.PIN, geom, notes, colorToken, icon)
            // Only pins dropped on the layer being edited are recorded, so undo never reaches pins
            // added to other layers.
            if (_editLayerId.value == layerId) {
                _droppedPins.value = _droppedPins.value + id
            }
        }
    }

    fun updateAnnotationMeta(id: String, notes: String, colorToken: String?, icon: String?) = viewModelScope.launch { annotationRepo.updateAnnotationMeta(id, notes, colorToken, icon) }

    fun moveAnnotation(id: String, lat: Double, lng: Double) = viewModelScope.launch {
        // Point.fromLngLat takes longitude first, so lng and lat are swapped relative to this
        // method's parameters.
        annotationRepo.moveAnnotation(id, Point.fromLngLat(lng, lat).toJson())
    }

    fun deleteAnnotation(id: String) = viewModelScope.launch {
        annotationRepo.deleteAnnotation(id)
        // The annotation is gone, so any emergency pin pointing at it goes too.
        emergencyPins.unpinEverywhere(
            EmergencyPinKind.ANNOTATION, id,
        )
    }

    /**
     * Convert an overlay package to a drawing layer: parse it off the main thread, then hand it
     * to the converter. Only one conversion runs at a time.
     */
    fun convertOverlay(pkg: MapPackageEntity) {
        if (_converting.value != null) return
        // The guard is claimed before the coroutine launches, so a second call arriving before it
        // starts is still rejected.
        _converting.value = pkg.name
        viewModelScope.launch {
            // The finally releases the guard on every exit: unreadable file, early return,
            // exception or cancellation of viewModelScope.
            try { convert(pkg) } finally { _converting.value = null }
        }
    }

    private suspend fun convert(pkg: MapPackageEntity) {
        val doc = withContext(Dispatchers.IO) { parseOverlay(pkg) }
        // A null parse means the package could not be read; nothing is converted.
        if (doc == null) {
            noticeEvents.send("\"${pkg.name}\" could not be read.")
            return
        }
        // Swatch colours are packed into ARGB ints here, so the converter on Dispatchers.Default
        // receives only names and ints.
        val categories = CategorySwatch.entries.map { it.name to it.color.toArgb() }
        val result = withContext(Dispatchers.Default) {
            convertDocument(doc, pkg, categories)
        }
        when (result) {
            OverlayConverter.Result.Empty ->
                noticeEvents.send("\"${pkg.name}\" has nothing to convert.")
            is OverlayConverter.Result.TooLarge ->
                noticeEvents.send(
                    "\"${pkg.name}\" has ${result.count} shapes — too many for a drawing layer " +
                        "(limit 2000). It stays a read-only layer.",
                )
            is OverlayConverter.Result.Converted -> {
                val added = annotationRepo.addConvertedLayer(result.layer)
                if (added) {
                    // Switch the overlay off so the map is not drawn twice.
                    setLayerVisible(pkg.id, false)
                    LayerSheetMemory.lastTab = LayerSheetTab.ANNOTATIONS
                    // The count drives the wording: exactly 1 reads "object", anything else,
                    // including 0, reads "objects".
                    val objects = result.layer.objects.size
                    // With 3 skipped the suffix is " (3 unreadable skipped)"; with 0 it is empty.
                    val skipped = if (result.skipped > 0) " (${result.skipped} unreadable skipped)" else ""
                    noticeEvents.send(
                        "Drawing layer \"${result.layer.layer.name}\" created with $objects " +
                            "${if (objects == 1) "object" else "objects"}$skipped. " +
                            "The overlay was switched off.",
                    )
                } else {
                    // The layer already exists: point at it instead of overwriting it.
                    val existing = annotationRepo.layer(result.layer.layer.id)?.name ?: pkg.name
                    // Both outcomes open the Annotations tab, so the user lands where the drawing
                    // layer lives.
                    LayerSheetMemory.lastTab = LayerSheetTab.ANNOTATIONS
                    noticeEvents.send(
                        "Already converted — the drawing layer \"$existing\" is under Annotations.",
                    )
                }
            }
        }
    }

    /** Converts [doc] into an overlay keyed by the package's md5, or by its id when there is none. */
    private fun convertDocument(doc: KmlParser.KmlDocument, pkg: MapPackageEntity, palette: List<Pair<String, Int>>) =
        OverlayConverter.convert(
            doc,
            pkg.md5.ifEmpty { pkg.id },
            pkg.name,
            activeAor.value,
            palette,
        )

    // ---- Tile layers on the map ----

    /** Reconcile unmanaged map files against the package table for
     *  [activeProfile]. */
    fun reconcileSyncedMaps(activeProfile: OperationalProfile) {
        // The job runs in viewModelScope and is cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            mapPackages.reconcileUnmanagedFiles(activeProfile)
        }
    }

    /** Recomputes the OpenMapTiles pack list for the currently visible
     *  layers without touching the map style, reading metadata for packs
     *  not yet cached. Publishes the list only when it changes. */
    fun refreshOmtPacks(): List<OmtStyle.Pack> {
        val visible = tileLayers.value.filter { it.state.visible }
        // Read metadata for MBTiles packs that are missing or out of date.
        visible.forEach { rl ->
            val stale = rl.pkg.id !in metaCache || metaVersion[rl.pkg.id] != rl.pkg.md5
            if (MapFormat.fromName(rl.pkg.format) == MapFormat.MBTILES && stale) {
                // A null result leaves the cache untouched, so the pack is tried again on the next
                // call.
                provider.readMetadata(rl.pkg.filePath)?.let {
                    metaCache[rl.pkg.id] = it
                    metaVersion[rl.pkg.id] = rl.pkg.md5
                }
            }
        }
        val omtPacks = visible.mapNotNull { rl ->
            val meta = metaCache[rl.pkg.id] ?: return@mapNotNull null
            if (MapFormat.fromName(rl.pkg.format) != MapFormat.MBTILES ||
                meta.schema != VectorSchema.OPENMAPTILES
            ) return@mapNotNull null
            OmtStyle.Pack(
                pkgId = rl.pkg.id, filePath = MapFileAlias.renderPath(rl.pkg),
                boundsJson = meta.boundsJson, minZoom = meta.minZoom, lockZoom = lockFor(rl),
            )
        }
        if (_omtPacks.value != omtPacks) _omtPacks.value = omtPacks
        return omtPacks
    }

    /** Removes the previously applied pack layers from `style`, re-adds every
     *  visible pack, draws the requested-area outlines and refreshes the
     *  active attributions and OMT pack list. */
    fun applyTileLayers(
        context: Context,
        style: Style,
        darkMap: Boolean,
    ) {
        // Old layers are removed first so that re-adding the same pack ids does not collide with
        // layers still in the style.
        appliedPkgIds.toList().forEach { id ->
            provider.removeFromStyle(style, id)
            KmlOverlay.removeFromStyle(style, id)
        }
        appliedPkgIds.clear()
        appliedOutlineIds.toList().forEach { id -> RequestedAreaOutline.remove(style, id) }
        appliedOutlineIds.clear()

        val visible = tileLayers.value.filter { it.state.visible }
        val omtPacks = refreshOmtPacks()
        val omtIds = omtPacks.map { it.pkgId }.toSet()

        // Render pass in stack order, terrain DEM packs last. OpenMapTiles
        // packs are skipped here.
        visible.sortedBy { metaCache[it.pkg.id]?.isTerrainDem == true }.forEach { rl ->
            if (rl.pkg.id in omtIds) return@forEach
            when (MapFormat.fromName(rl.pkg.format)) {
                MapFormat.MBTILES -> {
                    // An MBTiles pack whose metadata could not be read is not drawn, so it is not
                    // recorded as applied.
                    val meta = metaCache[rl.pkg.id] ?: return@forEach
                    provider.addToStyle(
                        style, rl.pkg.id, MapFileAlias.renderPath(rl.pkg), meta,
                        rl.state.opacity,
                        belowLayerId = anchorFor(visible, omtIds, style, rl),
                        darkMap = darkMap,
                        maxZoomClamp = lockFor(rl),
                    )
                    appliedPkgIds += rl.pkg.id
                }
                MapFormat.KML, MapFormat.KMZ, MapFormat.GEOJSON, MapFormat.COT -> {
                    // A failed parse is not cached, so it is attempted again on every apply.
                    val doc = overlayCache[rl.pkg.id] ?: parseOverlay(rl.pkg)?.also {
                        overlayCache[rl.pkg.id] = it
                    } ?: return@forEach
                    KmlOverlay.addToStyle(
                        style, rl.pkg.id, doc, rl.state.opacity,
                        overlayLineArgb, overlayFillArgb, overlayPointArgb,
                        belowLayerId = anchorFor(visible, omtIds, style, rl),
                    )
                    appliedPkgIds += rl.pkg.id
                }
                else -> Unit
            }
        }

        // Outline each visible pack's requested area, below the annotation
        // fill layer.
        visible.forEach { rl ->
            val meta = metaCache[rl.pkg.id] ?: return@forEach
            // Packs without requested bounds get no outline.
            val outlineJson = meta.requestedBoundsJson ?: return@forEach
            RequestedAreaOutline.add(
                style = style,
                pkgId = rl.pkg.id,
                boundsJson = outlineJson,
                darkMap = darkMap,
                belowLayerId = ANNOTATION_ANCHOR,
            )
            appliedOutlineIds += rl.pkg.id
        }

        // Attribution credits for everything on the map, deduplicated by
        // their short label.
        val credits = visible.mapNotNull { rl ->
            val meta = metaCache[rl.pkg.id] ?: return@mapNotNull null
            val plain = MapCredits.plain(meta.attribution ?: return@mapNotNull null)
            if (plain.isNullOrEmpty()) return@mapNotNull null
            MapCredits.Credit(
                short = MapCredits.short(plain, meta.dataSource),
                full = plain,
            )
        }.distinctBy { it.short }.toMutableList()
        if (omtPacks.isNotEmpty()) {
            // Make sure an OpenMapTiles credit is listed whenever an
            // OpenMapTiles pack is shown.
            if (credits.none { it.full.contains("OpenMapTiles", ignoreCase = true) }) {
                credits.add(MapCredits.Credit("© OpenMapTiles", "© OpenMapTiles"))
            }
        }
        _activeAttributions.value = credits
    }

    /** Layer id to insert [rl] below: the coverage layer of the first visible
     *  OpenMapTiles pack above it, if the style has that layer, otherwise
     *  the annotation fill layer. */
    private fun anchorFor(
        visible: List<ResolvedLayer>,
        omtIds: Set<String>,
        style: Style,
        rl: ResolvedLayer,
    ): String {
        // Identity comparison picks out this exact entry, and only packs after it in the list are
        // searched. For visible [A, B(omt), C(omt)], A anchors below B's coverage layer, while C
        // finds nothing above and falls back to the annotation anchor.
        val upper = visible.dropWhile { it !== rl }.drop(1)
            .firstOrNull { it.pkg.id in omtIds }
            ?: return ANNOTATION_ANCHOR
        val coverage = OmtStyle.coverageLayerId(upper.pkg.id)
        // If the coverage layer is not in the style, the layer is anchored below the annotation
        // fill instead.
        return if (coverage != null && style.getLayer(coverage) != null) coverage
        else ANNOTATION_ANCHOR
    }

    /**
     * Any exception while opening or parsing, such as a missing file, yields null and the overlay
     * is skipped.
     */
    private fun parseOverlay(pkg: MapPackageEntity): KmlParser.KmlDocument? = try {
        val file = File(pkg.filePath)
        when (MapFormat.fromName(pkg.format)) {
            MapFormat.KML -> file.inputStream().use { KmlParser.parse(it) }
            MapFormat.KMZ -> file.inputStream().use { KmlParser.parseKmz(it) }
            MapFormat.GEOJSON -> file.inputStream().use { GeoJsonParser.parse(it) }
            MapFormat.COT -> file.inputStream().use { CotParser.parse(it) }
            else -> null
        }
    } catch (e: Exception) {
        null
    }

    // ---- State mutations ----

    fun onSearchChanged(query: String) { searchQuery.value = query }

    /** Clears the search query if it isn't already empty. */
    fun clearSearches() {
        if (searchQuery.value.isNotEmpty()) searchQuery.value = ""
    }

    /** Clears searches once per new [visit] key; repeated calls with the
     *  same key do nothing. */
    fun enteredSection(visit: Long) {
        if (visit == sectionVisit) return
        sectionVisit = visit
        clearSearches()
    }

    fun onAorOnlyChanged(value: Boolean) { aorOnly.value = value }

    fun onActiveProfile(profile: OperationalProfile) {
        activeAor.value = profile.aor?.name
        activeProfileId.value = profile.id
    }

    /** Switches to the next coordinate format and persists the choice. */
    fun cycleCoordinateFormat() {
        val next = coordinateFormat.value.next()
        coordinateFormat.value = next
        // apply() writes to disk asynchronously, and the in-memory flow already holds the new
        // format.
        prefs.edit().putString(PREF_COORD_FORMAT, next.name).apply()
    }

    /** Apply a layer-state change to the in-memory map and persist it. An id
     *  without stored state starts from its resolved layer's state, else
     *  from the default. */
    private fun mutateLayer(pkgId: String, transform: (MapLayerState) -> MapLayerState) {
        val current = layerStates.value.toMutableMap()
        val seeded = current[pkgId]
            ?: tileLayers.value.firstOrNull { it.pkg.id == pkgId }?.state
            ?: MapLayerState.default(pkgId, current.size)
        current[pkgId] = transform(seeded)
        layerStates.value = current
        // Every stored layer state is saved on each change, not only the changed one.
        layerStore.save(current.values)
    }

    fun setLayerVisible(pkgId: String, visible: Boolean) =
        mutateLayer(pkgId) { it.copy(visible = visible) }

    /** Stores a zoom lock of [zoom] for the layer (null or a negative zoom unlocks). The lock is
     *  ignored for base layers, see lockFor. */
    fun setLayerLock(pkgId: String, zoom: Int?) =
        mutateLayer(pkgId) { it.copy(lockZoom = zoom?.takeIf { z -> z >= 0 }) }

    /** Effective zoom lock for a layer right now: null for base layers or
     *  when unlocked, else the stored lock clamped to the pack's zoom range. */
    private fun lockFor(rl: ResolvedLayer): Int? {
        // Base layers are never zoom-locked, whatever state is stored.
        if (rl.isBase) return null
        val lock = rl.state.lockZoom ?: return null
        val meta = metaCache[rl.pkg.id]
        val minZoom = meta?.minZoom ?: 0
        val maxZoom = meta?.maxZoom ?: lock
        // The upper bound is raised to minZoom so coerceIn never gets an empty range. Lock 18 with
        // zooms 4..14 gives 14, and zooms 10..8 give 10. Without metadata the lock is only raised
        // to at least 0.
        return lock.coerceIn(minZoom, maxOf(minZoom, maxZoom))
    }

    fun setLayerOpacity(pkgId: String, opacity: Float) =
        mutateLayer(pkgId) { it.copy(opacity = opacity.coerceIn(0f, 1f)) }

    fun moveLayer(pkgId: String, up: Boolean) {
        val layers = tileLayers.value
        val ids = layers.map { it.pkg.id }
        // A null result means no reorder applies, and the saved state is left untouched.
        val reordered = LayerOrder.move(ids, pkgId, up) ?: return
        val next = layerStates.value.toMutableMap()
        layers.forEach { l ->
            val cur = next[l.pkg.id] ?: l.state
            next[l.pkg.id] = cur.copy(order = reordered.getValue(l.pkg.id))
        }
        layerStates.value = next
        layerStore.save(next.values)
    }

    /** Re-stacks the map layers from the sheet's [topFirst] arrangement. */
    fun setLayerOrder(topFirst: List<String>) {
        val layers = tileLayers.value
        val placed = LayerOrder.place(layers.map { it.pkg.id }, topFirst) ?: return
        val next = layerStates.value.toMutableMap()
        layers.forEach { l -> next[l.pkg.id] = (next[l.pkg.id] ?: l.state).copy(order = placed.getValue(l.pkg.id)) }
        layerStates.value = next
        layerStore.save(next.values)
    }

    /* -------------------- Map import -------------------- */

    fun importMap(uri: Uri, activeProfile: OperationalProfile, formatHint: MapFormat? = null) {
        viewModelScope.launch {
            // The send suspends in the view model scope if the buffer is full.
            importEvents.send(mapPackages.importFrom(uri, activeProfile, formatHint))
        }
    }

    fun saveCotAsWaypoint(lat: Double, lng: Double, label: String, activeProfile: OperationalProfile) {
        viewModelScope.launch {
            waypointRepo.create(title = label, lat = lat, lng = lng, notes = "", activeProfile = activeProfile)
        }
    }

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
            // Files the listing could not handle start out counted as skipped, so skipped can be
            // non-zero before any import runs.
            var skipped = listing.unsupportedCount
            val total = listing.supported.size
            _bulkImport.value = BulkImportState(running = true, processed = 0, total = total, imported = 0, duplicates = 0, skipped = skipped)
            var processed = 0
            try {
                for (entry in listing.supported) {
                    // Checked before each file, so cancelFolderImport stops the loop before the
                    // next file starts.
                    ensureActive()
                    when (mapPackages.importFrom(entry.uri, activeProfile)) {
                        is MapImportResult.Success, is MapImportResult.CotPoint -> imported++
                        is MapImportResult.Duplicate -> duplicates++
                        else -> skipped++
                    }
                    processed++
                    _bulkImport.value = BulkImportState(running = true, processed = processed, total = total, imported = imported, duplicates = duplicates, skipped = skipped)
                }
            } finally {
                // Runs on cancellation and on a thrown import too, so the summary is always
                // published. cancelled is derived from the count: 3 of 5 files processed gives
                // cancelled = true.
                _bulkImport.value = BulkImportState(running = false, processed = processed, total = total, imported = imported, duplicates = duplicates, skipped = skipped, cancelled = processed < total)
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
        if (pkgId == "base-world") { baseId.value = null; prefs.edit().remove(PREF_BASE_PKG).apply() }
        else { baseId.value = pkgId; prefs.edit().putString(PREF_BASE_PKG, pkgId).apply() }
        layerStates.value = next
        layerStore.save(next.values)
    }

    fun deletePackage(pkg: MapPackageEntity) {
        // Neither the built-in "base-world" package nor the package behind the current base tile
        // layer can be deleted. When no base layer exists, effectiveBaseId() is null and only
        // "base-world" is protected.
        if (pkg.id == "base-world" || pkg.id == effectiveBaseId()) return
        viewModelScope.launch {
            mapPackages.delete(pkg)
            // Forget the package's filename in the maps sync index.
            SyncIndexStore(prefs).forget("maps", File(pkg.filePath).name)
            // These caches are keyed by package id, so stale entries are dropped.
            metaCache.remove(pkg.id)
            overlayCache.remove(pkg.id)
            // A new map is assigned so the StateFlow sees a changed value and emits.
            layerStates.value = layerStates.value.toMutableMap().also { it.remove(pkg.id) }
            // Saved after removal so the deleted package's layer state is not restored later.
            layerStore.save(layerStates.value.values)
        }
    }

    /** Id of the package behind the first base tile layer, if any. */
    private fun effectiveBaseId(): String? =
        tileLayers.value.firstOrNull { it.isBase }?.pkg?.id

    /**
     * Both an enterprise unlock and the GOLD_ADMIN role are required.
     */
    fun canRecall(): Boolean =
        license.isEnterpriseUnlocked() && enterpriseStore.load().role == EnterpriseRole.GOLD_ADMIN

    /** Recall: record and block the map, request the recall to be sent, then delete it. */
    fun recallPackage(pkg: MapPackageEntity, reason: String) {
        // Same guard as deletePackage, checked before anything is recorded, so a protected base
        // map never gets a revocation entry or a recall request.
        if (pkg.id == "base-world" || pkg.id == effectiveBaseId()) return
        viewModelScope.launch {
            // Persist + block before requesting the recall to be sent.
            revocationStore.addIssue(
                ProvisioningBundle.Revocation("MAP", pkg.md5, reason),
                pkg.name,
            )
            // The block is keyed by the package's md5, not its id, so it applies to any package
            // with the same content.
            revocationStore.block(pkg.md5)
            RecallSender.request()
        }
        // This runs outside the coroutine above, and deletePackage launches its own.
        deletePackage(pkg)
    }

    // ---- Waypoints ----

    fun createWaypoint(title: String, lat: Double, lng: Double, notes: String, activeProfile: OperationalProfile) {
        viewModelScope.launch { waypointRepo.create(title, lat, lng, notes, activeProfile) }
    }

    fun moveWaypoint(waypoint: WaypointEntity, lat: Double, lng: Double) {
        viewModelScope.launch { waypointRepo.move(waypoint, lat, lng) }
    }

    fun updateWaypoint(waypoint: WaypointEntity, title: String, notes: String) {
        viewModelScope.launch { waypointRepo.update(waypoint, title, notes) }
    }

    /** Pin a waypoint as an emergency location pin. */
    fun pinWaypoint(waypointId: String, global: Boolean) {
        viewModelScope.launch {
            // The profile id is read when the pin is made.
            emergencyPins.pin(
                EmergencyPinKind.LOCATION,
                waypointId, global, activeProfileId.value,
            )
        }
    }

    fun unpinWaypoint(waypointId: String) {
        viewModelScope.launch {
            // Removes the pin in every scope, whether it was pinned globally or per profile.
            emergencyPins.unpinEverywhere(
                EmergencyPinKind.LOCATION, waypointId,
            )
        }
    }

    fun pinAnnotation(annotationId: String, global: Boolean) {
        viewModelScope.launch {
            emergencyPins.pin(
                EmergencyPinKind.ANNOTATION,
                annotationId, global, activeProfileId.value,
            )
        }
    }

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

    fun consumeAnnotationLayerFocus(): String? =
        MapFocusHandoff.consumeLayer(prefs)

    /** The items on an annotation layer, read once. */
    suspend fun layerAnnotationsOnce(layerId: String): List<AnnotationEntity> =
        annotationRepo.annotationsForLayer(layerId)

    /**
     * Delete a waypoint. When it has linked items to decide on, asks first ([linkedDelete]);
     * otherwise deletes now.
     */
    fun deleteWaypoint(id: String) {
        viewModelScope.launch {
            // A null ask means there are no linked items to decide on, so the delete goes ahead
            // with no dialog.
            val ask = withContext(Dispatchers.IO) { linkedDeletes.forWaypoints(listOf(id)) }
            if (ask == null) {
                waypointRepo.delete(id)
                return@launch
            }
            // Name it by the waypoint's title when it has a non-blank one; a generic name otherwise.
            val title = withContext(Dispatchers.IO) { db.waypointDao().getById(id)?.title }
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

    fun consumePackageFocus(): String? =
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
                requestedBoundsJson = meta?.requestedBoundsJson,
                boundsJson = pkg.boundsJson,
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

    fun consumeWaypointFocus(): String? =
        MapFocusHandoff.consumeWaypoint(prefs)

    /** Folded search / AOR-scope / coordinate-format controls driving the filtered list. */
    private data class Controls(
        val query: String,
        val aorOnly: Boolean,
        val activeAor: String?,
        val format: CoordinateFormat,
    ) {
        /**
         * The AOR filter applies only when aorOnly is on and activeAor is non-null. A non-blank
         * query matches title, mgrs or notes, ignoring case.
         */
        fun filter(all: List<WaypointEntity>): List<WaypointEntity> = all.filter { w ->
            if (aorOnly && activeAor != null && w.aorTag != activeAor) false
            else query.isBlank() || w.title.contains(query, ignoreCase = true) ||
                w.mgrs.contains(query, ignoreCase = true) || w.notes.contains(query, ignoreCase = true)
        }
    }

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
    @Immutable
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

    private companion object {
        private const val PREF_BASE_PKG = "map_base_pkg_id"
        const val PREF_COORD_FORMAT = "map_coordinate_format"
        const val PREF_PLACE_CROSSHAIR = "annot_place_at_crosshair"

        // Process-wide, so a bulk import outlives this ViewModel.
        val bulkScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        /**
         * Companion state is shared by every instance, so a new ViewModel sees a bulk import
         * started by an earlier one.
         */
        val _bulkImport = MutableStateFlow<BulkImportState?>(null)
        var bulkJob: Job? = null

        private const val ANNOTATION_ANCHOR = "bastion-annot-fill-layer"
    }
}
