package com.quamevio.bastion.maps

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.database.MapPackageEntity
import com.quamevio.bastion.maps.model.CoordinateFormat
import com.quamevio.bastion.maps.model.MapFormat
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.maplibre.android.maps.Style

class MapsViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = application.getSharedPreferences(
        LayerStateStore.PREFS_FILE, Context.MODE_PRIVATE,
    )
    private val mapPackages = MapPackageRepository(application)
    private val provider = MBTilesProvider()
    private val layerStore = LayerStateStore(application)

    // ── Private state sources ─────────────────────────────────────────

    private val searchQuery = MutableStateFlow("")
    private val aorOnly = MutableStateFlow(false)
    private val coordinateFormat = MutableStateFlow(
        CoordinateFormat.fromName(prefs.getString("map_coordinate_format", null)),
    )

    /** Name of the active profile's AOR, or null if it has none. */
    private val activeAor = MutableStateFlow<String?>(null)

    /** Id of the active profile. */
    private val activeProfileId = MutableStateFlow<String?>(null)

    /** Per-layer display state, keyed by package id. */
    private val layerStates = MutableStateFlow<Map<String, MapLayerState>>(emptyMap())

    // Default colours for KML/KMZ/GeoJSON/CoT overlays (ARGB).
    private val overlayLineArgb = 0xFFFF9800.toInt()
    /**
     * An alpha of 0x40 is 64/255, about 25 % opacity. The value fits in a positive Int, so no
     * toInt() is needed.
     */
    private val overlayFillArgb = 0x40FF9800
    private val overlayPointArgb = 0xFFFF5722.toInt()

    // ── Tile layers present on the map right now ──────────────────────

    /** Every downloaded pack paired with its display state, in stack
     *  order (bottom → top). */
    private val tileLayers: StateFlow<List<ResolvedLayer>> = combine(
        mapPackages.packages,
        layerStates,
    ) { packages, stored ->
        packages.mapIndexed { index, pkg ->
            ResolvedLayer(pkg, stored[pkg.id] ?: MapLayerState.default(pkg.id, index))
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Reconcile unmanaged map files against the package table for
     *  [activeProfile]. */
    fun reconcileSyncedMaps(activeProfile: OperationalProfile) {
        // The job runs in viewModelScope and is cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            mapPackages.reconcileUnmanagedFiles(activeProfile)
        }
    }

    // Tile metadata cached per pack; metaVersion holds the md5 it was read
    // at, so a changed file is read again.
    private val metaCache = mutableMapOf<String, MBTilesProvider.TileMeta>()
    private val metaVersion = mutableMapOf<String, String>()
    // Parsed KML/KMZ/GeoJSON/CoT overlays, cached per pack.
    private val overlayCache = mutableMapOf<String, KmlParser.KmlDocument>()

    // Packs currently applied to the style (un-applied before a full rebuild).
    private val appliedPkgIds = mutableSetOf<String>()
    private val appliedOutlineIds = mutableSetOf<String>()

    /** OpenMapTiles packs currently visible on the map. */
    private val _omtPacks = MutableStateFlow<List<OmtStyle.Pack>>(emptyList())

    /** Attribution credits for whatever's currently loaded, reflecting what's
     *  actually on the map rather than the full downloaded-file stock. */
    private val _activeAttributions = MutableStateFlow<List<MapCredits.Credit>>(emptyList())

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
                id = rl.pkg.id,
                requestedBoundsJson = outlineJson,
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
            MapFormat.KML -> KmlParser.parse(file.inputStream())
            MapFormat.KMZ -> KmlParser.parseKmz(file.inputStream())
            MapFormat.GEOJSON -> GeoJsonParser.parse(file.inputStream())
            MapFormat.COT -> CotParser.parse(file.inputStream())
            else -> null
        }
    } catch (e: Exception) {
        null
    }

    // ── State mutations ───────────────────────────────────────────────

    fun onSearchChanged(query: String) { searchQuery.value = query }

    /** Clears the search query if it isn't already empty. */
    fun clearSearches() {
        if (searchQuery.value.isNotEmpty()) searchQuery.value = ""
    }

    /** Clears searches once per new [visit] key; repeated calls with the
     *  same key do nothing. */
    fun enteredSection(visit: Long) {
        // sectionVisit starts at 0, so a visit key of 0 never clears searches on its first call.
        if (visit == sectionVisit) return
        sectionVisit = visit
        clearSearches()
    }

    private var sectionVisit = 0L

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
        prefs.edit().putString("map_coordinate_format", next.name).apply()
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

    /** Stores a zoom lock of [zoom] for the layer (null unlocks). The lock is
     *  ignored for base layers, see lockFor. */
    fun setLayerLock(pkgId: String, zoom: Int?) =
        mutateLayer(pkgId) { it.copy(lockZoom = zoom) }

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

    companion object {
        private const val ANNOTATION_ANCHOR = "bastion-annot-fill-layer"
    }
}
