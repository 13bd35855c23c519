package com.quamevio.bastion.maps

import android.app.Application
import android.content.Context
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quamevio.bastion.core.enterprise.EnterpriseIdentityStore
import com.quamevio.bastion.core.license.LicenseManager
import com.quamevio.bastion.database.AnnotationEntity
import com.quamevio.bastion.database.AnnotationLayerEntity
import com.quamevio.bastion.database.BastionDatabase
import com.quamevio.bastion.database.WaypointEntity
import com.quamevio.bastion.emergency.EmergencyPinRepository
import com.quamevio.bastion.maps.model.CoordinateFormat
import com.quamevio.bastion.sync.provisioning.RevocationStore
import com.quamevio.bastion.ui.theme.ForestGreen
import com.quamevio.bastion.ui.theme.GoldLight
import com.quamevio.bastion.ui.theme.PhoenixGold
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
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
            searchQuery = c.searchQuery,
            aorOnly = c.aorOnly,
            coordinateFormat = c.coordinateFormat,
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

    val tileLayers: StateFlow<List<ResolvedLayer>> = combine(
        db.mapPackageDao().observeAll(),
        layerStates,
        baseId,
    ) { packages, states, base ->
        packages.mapNotNull { pkg ->
            val state = states[pkg.id] ?: return@mapNotNull null
            // Packages with no stored layer state never appear, and the selected base is always
            // left out of this list. Lower order comes first in the result.
            if (!state.visible || pkg.id == base) null else ResolvedLayer(pkg, state)
        }.sortedBy { it.state.order }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Tile metadata per package id, read off the main thread.
    val layerMeta: StateFlow<Map<String, MBTilesProvider.TileMeta>> = db.mapPackageDao().observeAll()
        .map { packages ->
            packages.mapNotNull { pkg -> provider.readMeta(pkg.filePath)?.let { pkg.id to it } }.toMap()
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
    private val linkedDeletes: LinkedDeletes by lazy { LinkedDeletes(db) }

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
    }
}
