/*
 * Holds the tools screen state as StateFlows built from the database, the shared preferences and
 * an app scanner. Calling setActiveProfile fills activeProfileId, and that drives activeLoadout
 * through the repository. activeLoadout then feeds visibleEntries and the pruning of the
 * multi-select set, while pinnedPackages follows the profile id directly. Most user actions launch
 * a repository or category-manager call in viewModelScope and return at once; the screen changes
 * when the observed flows emit again. Favourites and grid columns are kept both in memory and in
 * preferences, so they survive a restart.
 */
package com.quamevio.bastion.tools

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quamevio.bastion.core.profile.AOR
import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.database.BastionDatabase
import com.quamevio.bastion.database.CategoryEntity
import com.quamevio.bastion.database.EmergencyPinKind
import com.quamevio.bastion.emergency.EmergencyPinRepository
import com.quamevio.bastion.modules.ModuleHost
import com.quamevio.bastion.modules.ModuleScanner
import com.quamevio.bastion.tools.model.AppInfo
import com.quamevio.bastion.tools.model.ToolEntry
import com.quamevio.bastion.tools.model.ToolLoadout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import org.json.JSONArray

/**
 * The opt-in is needed for flatMapLatest, which is used by activeLoadout and pinnedPackages.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class ToolsViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * This one preferences file backs favourites and grid columns, and it is also handed to the
     * category manager.
     */
    private val prefs = app.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)

    private val scanner = AppScanner(app)
    private val db = BastionDatabase.getInstance(app)
    private val categoryManager = ToolsCategoryManager(prefs, db.categoryDao())
    val repository = ToolsRepository(db.toolLoadoutDao(), db.toolShortcutDao(), db.categoryDao())

    private val _installedApps = MutableStateFlow<List<AppInfo>>(emptyList())
    val installedApps: StateFlow<List<AppInfo>> = _installedApps.asStateFlow()

    private val _scanning = MutableStateFlow(false)
    val scanning: StateFlow<Boolean> = _scanning.asStateFlow()

    internal val moduleHost = ModuleHost.get(app)

    // Installed modules, keyed by package.
    private val _modules = MutableStateFlow<Map<String, ModuleScanner.InstalledModule>>(emptyMap())
    val modules: StateFlow<Map<String, ModuleScanner.InstalledModule>> = _modules.asStateFlow()

    /**
     * This stays null until setActiveProfile is called, so activeLoadout keeps its initial null
     * until then.
     */
    private val activeProfileId = MutableStateFlow<String?>(null)
    private val activeAor = MutableStateFlow<AOR?>(null)

    /**
     * flatMapLatest drops the previous profile's loadout flow whenever the id changes. The
     * collector started in init stays subscribed for the life of the view model, so
     * WhileSubscribed never stops this flow, and .value reads in the action methods see the latest
     * loadout.
     */
    val activeLoadout: StateFlow<ToolLoadout?> = activeProfileId
        .filterNotNull()
        .flatMapLatest { repository.activeLoadout(it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    val loadouts: StateFlow<List<ToolLoadout>> = repository.loadouts()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val manualOverrideId: StateFlow<String?> = repository.manualOverrideId()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    // Categories are global, not per-loadout.
    val categories: StateFlow<List<CategoryEntity>> = categoryManager.observeCategories()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Filter query for the category chip row; matches category names only.
    private val _categoryFilterQuery = MutableStateFlow("")
    val categoryFilterQuery: StateFlow<String> = _categoryFilterQuery.asStateFlow()

    // The categories shown as chips, narrowed by the filter query.
    val chipCategories: StateFlow<List<CategoryEntity>> =
        combine(categories, _categoryFilterQuery) { list, query ->
            val q = query.trim()
            // A query of only spaces trims to empty and leaves the full list.
            if (q.isEmpty()) {
                list
            } else {
                // Matching is case-insensitive and by substring, so the query "med" keeps both
                // "Medical" and "Comms-Med".
                list.filter { it.name.contains(q, ignoreCase = true) }
            }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * This is the chip selection that visibleEntries applies. Of refers to a category by its id,
     * and deleteCategory resets it to All when that category is removed.
     */
    sealed interface CategoryFilter {
        data object All : CategoryFilter
        data class Of(val id: String) : CategoryFilter
        data object Pinned : CategoryFilter
        data object Uncategorized : CategoryFilter
    }

    private val _selectedFilter = MutableStateFlow<CategoryFilter>(CategoryFilter.All)
    val selectedFilter: StateFlow<CategoryFilter> = _selectedFilter.asStateFlow()

    /**
     * This runs while the object is being built, so prefs must be declared above it.
     */
    private val _favorites = MutableStateFlow(loadFavorites())
    val favoritePackages: StateFlow<Set<String>> = _favorites.asStateFlow()

    private fun loadFavorites(): Set<String> {
        // When no favourites have been stored yet, the set starts empty.
        val raw = prefs.getString(KEY_FAVORITES, null) ?: return emptySet()
        // If the stored JSON is malformed, this yields an empty set, and the next toggleFavorite
        // overwrites the stored value.
        return try {
            val arr = org.json.JSONArray(raw)
            (0 until arr.length()).map { arr.getString(it) }.toSet()
        } catch (e: Exception) { emptySet() }
    }

    // Tools grid columns, persisted and clamped to 2–4.
    private val _gridColumns = MutableStateFlow(prefs.getInt(KEY_GRID_COLUMNS, 3).coerceIn(2, 4))
    val gridColumns: StateFlow<Int> = _gridColumns.asStateFlow()

    // The active loadout's entries after the selected category filter has been applied.
    val visibleEntries: StateFlow<List<ToolEntry>> = combine(
        activeLoadout,
        _selectedFilter,
        activeAor,
        _favorites
    ) { activeLoadout, filter, activeAor, favs ->
        // The Pinned chip shows the favourites.
        visibleEntries(activeLoadout, filter, activeAor, favs)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Last visit seen by enteredSection; -1 means no visit yet.
    private var sectionVisit = -1L

    // Emergency pins for apps.
    private val emergencyPins = EmergencyPinRepository(db.emergencyPinDao())
    /**
     * There is no filterNotNull here, so pinnedPackagesFlow also receives a null id before any
     * profile is set.
     */
    val pinnedPackages: StateFlow<Set<String>> = activeProfileId
        .flatMapLatest { emergencyPins.pinnedPackagesFlow(it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())

    // Multi-select
    private val _selectionMode = MutableStateFlow(false)
    val selectionMode: StateFlow<Boolean> = _selectionMode.asStateFlow()

    /**
     * These are shortcut entry ids, not package names. They are pruned against the active loadout
     * in init.
     */
    private val _selectedShortcutIds = MutableStateFlow<Set<String>>(emptySet())
    val selectedShortcutIds: StateFlow<Set<String>> = _selectedShortcutIds.asStateFlow()

    companion object {
        private const val KEY_FAVORITES = "tools_favorites"
        private const val KEY_GRID_COLUMNS = "tools_grid_columns"
    }

    /**
     * Seeding and the legacy category port run as separate coroutines, and nothing here orders
     * them against each other or against the first scan.
     */
    init {
        viewModelScope.launch { repository.ensureSeeded() }
        viewModelScope.launch { categoryManager.portLegacyPrefsOnce() }
        refreshApps()
        viewModelScope.launch {
            // Drops selected shortcuts that are no longer in the active loadout.
            var previousIds: Set<String> = emptySet()
            // Comparing against previousIds skips the filtering when a loadout emits the same ids
            // again, for example after a label edit. With a selection of {a, b} and a loadout that
            // now holds {a, c}, the selection becomes {a}.
            activeLoadout.collect { loadout ->
                val ids = loadout?.appEntries.orEmpty().map { it.id }.toSet()
                if (ids != previousIds) {
                    previousIds = ids
                    _selectedShortcutIds.value = _selectedShortcutIds.value.filter { it in ids }.toSet()
                }
            }
        }
    }

    /**
     * The AOR is tracked separately because visibleEntries combines it with the loadout.
     */
    fun setActiveProfile(profile: OperationalProfile) {
        activeProfileId.value = profile.id
        activeAor.value = profile.aor
    }

    /**
     * A null id means the active loadout. Otherwise the full list is searched, and the flow emits
     * null if no loadout has that id, for example after it was deleted.
     */
    fun loadoutFlow(loadoutId: String?): Flow<ToolLoadout?> {
        if (loadoutId == null) return activeLoadout
        return repository.loadouts().map { list -> list.firstOrNull { it.id == loadoutId } }
    }

    /**
     * Set plus and minus return a new set, so the StateFlow sees a changed value. The set is then
     * saved as a JSON array through apply.
     */
    fun toggleFavorite(packageName: String) {
        val next = if (packageName in _favorites.value) {
            _favorites.value - packageName
        } else {
            _favorites.value + packageName
        }
        _favorites.value = next
        prefs.edit().putString(KEY_FAVORITES, JSONArray(next.toList()).toString()).apply()
    }

    fun onFilterSelected(filter: CategoryFilter) { _selectedFilter.value = filter }

    fun onCategoryFilterQueryChanged(query: String) { _categoryFilterQuery.value = query }

    /**
     * Only the chip query is cleared here; the selected filter and the selection are left as they
     * are.
     */
    fun clearSearches() {
        if (_categoryFilterQuery.value.isNotEmpty()) _categoryFilterQuery.value = ""
    }

    // Clears the searches once per new visit.
    fun enteredSection(visit: Long) {
        // The caller supplies the visit number. A repeated call with the same number, such as from
        // a recomposition, leaves the current query alone.
        if (visit == sectionVisit) return
        sectionVisit = visit
        clearSearches()
    }

    /**
     * For example, setGridColumns(7) stores and shows 4, and setGridColumns(0) gives 2.
     */
    fun setGridColumns(cols: Int) {
        val clamped = cols.coerceIn(2, 4)
        _gridColumns.value = clamped
        prefs.edit().putInt(KEY_GRID_COLUMNS, clamped).apply()
    }

    // Wrap 2 → 3 → 4 → 2.
    fun cycleGridColumns() {
        setGridColumns(if (_gridColumns.value >= 4) 2 else _gridColumns.value + 1)
    }

    /**
     * With no active loadout the tap is dropped. The loadout is captured before the launch, so the
     * change applies to the loadout shown at tap time.
     */
    fun toggleApp(app: AppInfo) {
        val active = activeLoadout.value ?: return
        viewModelScope.launch { toggleAppInLoadout(active, app) }
    }

    /**
     * As with toggleApp, nothing happens without an active loadout, and the removal targets that
     * loadout's id.
     */
    fun removeApp(packageName: String) {
        val active = activeLoadout.value ?: return
        viewModelScope.launch { repository.removeApp(active.id, packageName) }
    }

    // Emergency pins
    fun pinApp(packageName: String, global: Boolean) {
        viewModelScope.launch {
            // The current profile id is passed along even when global is true, and it may still be
            // null.
            emergencyPins.pin(EmergencyPinKind.APP, packageName, global, activeProfileId.value)
        }
    }

    fun unpinApp(packageName: String) {
        // This removes the app's pin in every scope, whether it was pinned globally or for a
        // profile.
        viewModelScope.launch { emergencyPins.unpinEverywhere(EmergencyPinKind.APP, packageName) }
    }

    fun setPrimaryCategory(shortcutId: String, categoryId: String?) {
        viewModelScope.launch { repository.setPrimaryCategory(shortcutId, categoryId) }
    }

    fun addSecondaryCategory(shortcutId: String, categoryId: String) {
        viewModelScope.launch { repository.addSecondaryCategory(shortcutId, categoryId) }
    }

    fun removeSecondaryCategory(shortcutId: String, categoryId: String) {
        viewModelScope.launch { repository.removeSecondaryCategory(shortcutId, categoryId) }
    }

    /**
     * The new loadout is created with no profile. onCreated runs in viewModelScope once the
     * repository returns the new id.
     */
    fun createLoadout(name: String, onCreated: (String) -> Unit) {
        viewModelScope.launch {
            val id = repository.createLoadout(name, profileId = null)
            onCreated(id)
        }
    }

    fun updateLoadoutDetails(id: String, name: String, profileId: String?) {
        viewModelScope.launch { repository.updateLoadoutDetails(id, name, profileId) }
    }

    fun deleteLoadout(id: String) {
        viewModelScope.launch { repository.deleteLoadout(id) }
    }

    fun setManualOverride(loadoutId: String?) {
        viewModelScope.launch { repository.setManualOverride(loadoutId) }
    }

    fun updateEntryDetails(loadoutId: String, packageName: String, customLabel: String, aorTag: String?) {
        viewModelScope.launch { repository.updateEntryDetails(loadoutId, packageName, customLabel, aorTag) }
    }

    fun reorderEntries(loadoutId: String, orderedPackageNames: List<String>) {
        viewModelScope.launch { repository.reorderEntries(loadoutId, orderedPackageNames) }
    }

    fun removeAppFrom(loadoutId: String, packageName: String) {
        viewModelScope.launch { repository.removeApp(loadoutId, packageName) }
    }

    fun createCategoryAndSelect(name: String, colorToken: String? = null) {
        viewModelScope.launch {
            val created = categoryManager.create(name, colorToken)
            // When create returns null, the current filter stays as it is.
            if (created != null) _selectedFilter.value = CategoryFilter.Of(created.id)
        }
    }

    fun createCategory(name: String, colorToken: String? = null) {
        viewModelScope.launch { categoryManager.create(name, colorToken) }
    }

    /** Creates a category and returns its id, or null if none was created. */
    suspend fun createCategoryReturningId(name: String, colorToken: String? = null): String? =
        categoryManager.create(name, colorToken)?.id

    fun renameCategory(id: String, newName: String) {
        viewModelScope.launch { categoryManager.rename(id, newName) }
    }

    fun setCategoryColor(id: String, colorToken: String?) {
        viewModelScope.launch { categoryManager.setColor(id, colorToken) }
    }

    fun deleteCategory(id: String) {
        viewModelScope.launch {
            categoryManager.delete(id)
            // Falls back to All so the chip row does not stay on a category that no longer exists.
            if ((_selectedFilter.value as? CategoryFilter.Of)?.id == id) _selectedFilter.value = CategoryFilter.All
        }
    }

    // Selection / bulk-edit
    fun enterSelection(shortcutId: String) {
        // This replaces any earlier selection with just this one shortcut.
        _selectionMode.value = true
        _selectedShortcutIds.value = setOf(shortcutId)
    }

    fun toggleSelected(shortcutId: String) {
        val cur = _selectedShortcutIds.value
        _selectedShortcutIds.value = if (shortcutId in cur) cur - shortcutId else cur + shortcutId
    }

    fun exitSelection() {
        _selectionMode.value = false
        _selectedShortcutIds.value = emptySet()
    }

    fun addSecondaryToSelected(categoryId: String) {
        // The ids are taken before the launch, so toggles made while the update runs are not
        // included. exitSelection runs only after the repository call finishes.
        val ids = _selectedShortcutIds.value
        viewModelScope.launch {
            repository.addSecondaryToShortcuts(ids, categoryId)
            exitSelection()
        }
    }

    fun setPrimaryForSelected(categoryId: String?) {
        // This follows the same snapshot-then-exit order as addSecondaryToSelected. A null
        // category id is passed through unchanged to the repository.
        val ids = _selectedShortcutIds.value
        viewModelScope.launch {
            repository.setPrimaryForShortcuts(ids, categoryId)
            exitSelection()
        }
    }

    fun removeSelectedFromLoadout() {
        // Selection mode stays on after this call. The init collector drops the removed ids once
        // the loadout emits without them.
        val active = activeLoadout.value ?: return
        val ids = _selectedShortcutIds.value
        viewModelScope.launch { removeSelectedAppsFromLoadout(active, ids) }
    }

    fun refreshApps() {
        // A call made while a scan is already running is ignored.
        if (_scanning.value) return
        viewModelScope.launch {
            _scanning.value = true
            _installedApps.value = scanner.scan()
            // Discover modules off the main thread.
            _modules.value = withContext(Dispatchers.IO) { scanInstalledApps(this@ToolsViewModel) }
            _scanning.value = false
        }
    }

    fun systemLabel(packageName: String): String? {
        // The cached scan list is checked first. For an app that is not in the list, such as one
        // looked up before the first scan finishes, the scanner is asked directly.
        val app = _installedApps.value.find { it.packageName == packageName }
        return app?.label ?: scanner.label(packageName)
    }

    /**
     * This delegates to the scanner on every call; the result is not cached here.
     */
    fun icon(packageName: String) = scanner.icon(packageName)

    /** The label shown for [packageName]: its system label, else the package name. */
    fun labelFor(packageName: String): String = systemLabel(packageName) ?: packageName

}
