package com.quamevio.bastion.library

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quamevio.bastion.core.enterprise.EnterpriseIdentityStore
import com.quamevio.bastion.core.enterprise.EnterpriseRole
import com.quamevio.bastion.core.license.LicenseManager
import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.database.BastionDatabase
import com.quamevio.bastion.database.CategoryEntity
import com.quamevio.bastion.database.DocumentCategoryEntity
import com.quamevio.bastion.database.DocumentDao
import com.quamevio.bastion.database.DocumentEntity
import com.quamevio.bastion.emergency.EmergencyPinRepository
import com.quamevio.bastion.library.pdftext.PdfTextIndexer
import com.quamevio.bastion.library.pdftext.PdfTextRules
import com.quamevio.bastion.sync.provisioning.RevocationStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Library screen state: documents, category filter, sort, search, selection and orphan recovery.
 */
class LibraryViewModel(app: Application) : AndroidViewModel(app) {

    private companion object {
        @Deprecated("Legacy preference key")
        const val KEY_AUTO_RECOVER = "lib_auto_recover"

        @Deprecated("Legacy preference key")
        const val KEY_FAVORITES = "lib_favorites"

        // Bulk import outlives a single ViewModel instance, so its scope and state are shared.
        val bulkScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        /**
         * Held in the companion, so every instance reads the same bulk import state and it
         * outlives ViewModel clearing.
         */
        val _bulkImport = MutableStateFlow<BulkImportState?>(null)
        /**
         * One bulk job at most is tracked across all instances.
         */
        var bulkJob: Job? = null
    }

    enum class RecoveryPhase { PROMPT, RUNNING, DONE }

    enum class SortMode(val label: String) {
        IMPORTED("Import date"),
        TITLE("Title"),
        LAST_OPENED("Last opened"),
        FORMAT("Format"),
    }

    private var recoveryJob: Job? = null

    // ── Dependencies ─────────────────────────────────────────────────────────
    private val prefs: SharedPreferences =
        app.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)

    private val db = BastionDatabase.getInstance(app)
    private val documentDao: DocumentDao = db.documentDao()
    private val importHandler: ImportHandler = ImportHandler(app, documentDao)
    val categoryManager: CategoryManager = CategoryManager(prefs, db.categoryDao())

    private val emergencyPins: EmergencyPinRepository =
        EmergencyPinRepository(db.emergencyPinDao())
    private val contentSourceDao = db.contentSourceDao()

    private val reconciler = LibraryReconciler(app, documentDao, db.categoryDao())

    /** Id of the active operational profile; `null` until the host sets one. */
    private val activeProfileId = MutableStateFlow<String?>(null)
    /**
     * Changing the profile switches pinnedIds to that profile's pins through flatMapLatest. Until
     * this is called, no document counts as pinned.
     */
    fun setActiveProfile(profile: OperationalProfile) {
        activeProfileId.value = profile.id
    }

    private val revocationStore: RevocationStore = RevocationStore(prefs)

    private val license: LicenseManager =
        LicenseManager(prefs)
    private val enterpriseStore: EnterpriseIdentityStore =
        EnterpriseIdentityStore(prefs)

    // Recall is offered only with an unlocked enterprise licence and a gold-admin identity.
    fun canRecall(): Boolean =
        license.isEnterpriseUnlocked() &&
        enterpriseStore.load().role == EnterpriseRole.GOLD_ADMIN

    // ── Volatile view state ──────────────────────────────────────────────────
    private val selectedFilter = MutableStateFlow<CategoryFilter>(CategoryFilter.All)
    private val sortMode = MutableStateFlow(SortMode.IMPORTED)
    private val searchQuery = MutableStateFlow("")
    /** Search scope, read from prefs at start-up. */
    private val searchScope = MutableStateFlow(
        LibrarySearch.Scope.parse(
            prefs.getString("lib_search_scope", null)
        )
    )

    /** Search query paired with its scope; debounced where the full-text pass is triggered. */
    @OptIn(kotlinx.coroutines.FlowPreview::class)
    private val queryAndScope = combine(searchQuery, searchScope) { q, s -> q to s }
    private val categoryFilterQuery = MutableStateFlow("")

    // Full-text matches, kept in memory only.
    private val ftsMatches = MutableStateFlow<Map<String, String>?>(null)

    /**
     * Read once when the ViewModel is built.
     */
    private val favoriteIds = MutableStateFlow(loadFavorites())

    // Pinned ids follow the active operational profile.
    private val pinnedIds: Flow<Set<String>> =
        activeProfileId.flatMapLatest { profileId ->
            if (profileId == null) flowOf(emptySet()) else documentDao.observePinnedIds(profileId)
        }

    // ── One-shot events ───────────────────────────────────────────────────────
    private val importEvents = Channel<ImportResult>(Channel.BUFFERED)
    /**
     * Each import result is delivered to one collector once, and results sent with no collector
     * wait in the buffer.
     */
    val importResults: Flow<ImportResult> = importEvents.receiveAsFlow()

    /** Summaries of finished inbound batches, shown once by the host. */
    private val inboundSummaryEvents = Channel<String>(Channel.BUFFERED)
    /**
     * Same one-shot delivery as importResults.
     */
    val inboundSummaries: Flow<String> = inboundSummaryEvents.receiveAsFlow()
    fun onSearchChanged(query: String) { searchQuery.value = query }

    /**
     * Empties the search query and the category filter query. The search scope is left as is.
     */
    fun clearSearches() {
        // Only an empty value is written, so flows with a non-empty value emit once and
        // already-empty ones stay untouched.
        if (searchQuery.value.isNotEmpty()) searchQuery.value = ""
        if (categoryFilterQuery.value.isNotEmpty()) categoryFilterQuery.value = ""
    }

    /**
     * Clears the searches only when the visit counter changes, so re-selecting the tab with
     * the same counter keeps the current search.
     */
    fun enteredSection(visit: Long) {
        // sectionVisit starts at -1, so the first call with any other counter always clears the
        // searches.
        if (visit == sectionVisit) return   // same visit: keep the search
        sectionVisit = visit
        clearSearches()
    }
    private var sectionVisit: Long = -1L    // last visit counter seen
    /**
     * Null means no recovery prompt or run is in progress.
     */
    private val _recovery = MutableStateFlow<RecoveryState?>(null)
    // ── Controls (filter / sort / query and scope / full-text matches / category query) ──
    private val controls: Flow<Controls> =
        combine(selectedFilter, sortMode, queryAndScope, ftsMatches, categoryFilterQuery, ::Controls)

    // ── Selection (multi-select) ──────────────────────────────────────────
    private val selectionMode = MutableStateFlow(false)
    private val selectedDocIds = MutableStateFlow<Set<String>>(emptySet())

    /** Progress and completion of the background PDF text indexing. */
    val pdfTextProgress: StateFlow<PdfTextIndexer.Progress> = PdfTextIndexer.progress
    val pdfTextFinished: SharedFlow<PdfTextRules.Summary> = PdfTextIndexer.finished

    /** Whether PDF text indexing is supported on this device. */
    val pdfTextSupported: Boolean get() = PdfTextIndexer.supported

    val bulkImport: StateFlow<BulkImportState?> = _bulkImport.asStateFlow()

    // ── Selection: pins + favourites + multi-select ──────────────
    private val selection: Flow<Selection> =
        combine(pinnedIds, favoriteIds, selectionMode, selectedDocIds, ::Selection)

    // ── Core data: documents, secondary categories, master categories ──────────────
    private val core: Flow<Triple<List<DocumentEntity>, List<DocumentCategoryEntity>, List<CategoryEntity>>> =
        combine(documentDao.observeAll(), documentDao.observeAllSecondaries(), categoryManager.observeCategories()) { fromDao, secondaries, masterCats ->
            Triple(fromDao, secondaries, masterCats)
        }

    // ── UI state: core + controls + selection ────────────
    //   (1) resolve the decoy folder name for a protected filter
    //   (2) filter by category membership
    //   (3) apply pinned / favourites / search filters
    //   (4) apply the sort mode
    val uiState: StateFlow<UiState> = combine(core, controls, selection) { c, ctrl, sel ->
        val allDocs = c.first
        val secondaries = c.second
        val masterCats = c.third
        // Null when the default category id is absent from the master list, so no Named filter
        // then picks up unmatched-folder documents.
        val defaultCatName = masterCats.find { it.id == categoryManager.defaultCategoryId }?.displayName

        // Resolved only for a Protected filter whose decoyEntityId points at an existing master
        // category. A missing category yields null and an empty Protected view.
        val decoyFolderName: String? = when {
            ctrl.selectedFilter is CategoryFilter.Protected && ctrl.selectedFilter.decoyEntityId != null ->
                masterCats.find { it.id == ctrl.selectedFilter.decoyEntityId }?.displayName
            else -> null
        }

        // Both sets stay empty unless a decoy name was resolved above. decoyDocIds holds documents
        // linked to the decoy folder, and protectedDocIds holds documents with any link to another
        // folder.
        val decoyDocIds = if (decoyFolderName != null)
            secondaries.filter { it.categoryDisplayName == decoyFolderName }.map { it.documentId }.toSet()
        else emptySet()
        val protectedDocIds = if (decoyFolderName != null)
            secondaries.filter { it.categoryDisplayName != decoyFolderName }.map { it.documentId }.toSet()
        else emptySet()

        // Only a Named filter needs its membership set. Every other filter gets an empty set.
        val categoryDocIdsByName = when (val f = ctrl.selectedFilter) {
            !is CategoryFilter.Named -> emptySet<String>()
            else -> secondaries.filter { it.categoryDisplayName == f.name }.map { it.documentId }.toSet()
        }

        // A Named filter also takes documents whose importFolder matches no master category, but
        // only when it names the default category and only if they are not in the decoy set.
        // Uncategorized keeps only unmatched-folder documents that are not in protectedDocIds.
        // Protected with hard-coded ids requires both that list and decoy membership.
        val byCategory: List<DocumentEntity> = when (val f = ctrl.selectedFilter) {
            is CategoryFilter.All -> allDocs
            is CategoryFilter.Named -> allDocs.filter { it.documentId in categoryDocIdsByName || (f.name == defaultCatName && it.documentId !in decoyDocIds && masterCats.none { mc -> mc.displayName == it.importFolder }) }
            is CategoryFilter.Uncategorized -> allDocs.filter { it.documentId !in protectedDocIds && masterCats.none { mc -> mc.displayName == it.importFolder } }
            is CategoryFilter.Protected -> allDocs.filter {
                val ht = f.hardcodedDocIds
                if (ht != null) it.documentId in ht && it.documentId in decoyDocIds
                else decoyDocIds?.contains(it.documentId) == true
            }
        }
        // Pins are matched on contentAlias, favourites on documentId.
        val byPin = if (ctrl.pinnedOnly) byCategory.filter { it.contentAlias in sel.pins } else byCategory
        val byFav = if (ctrl.favoritesOnly) byPin.filter { it.documentId in sel.favoriteIds } else byPin
        // A document matches when its visible metadata or its full-text content matches the query.
        val byEq = if (ctrl.fullTextMatchAllQuery != null) byFav.filter { ShareResolver.matchesSearch(it, ctrl.fullTextMatchAllQuery) || (ctrl.fullTextRawMatches?.contains(it.documentId) == true) }
                   else byFav
        // Category query filter, applied only in the "All" view.
        val byTag = if (ctrl.matchCategoryQuery != null && ctrl.selectedFilter is CategoryFilter.All)
                        // The category query narrows only the All view. Under any other filter it
                        // is ignored.
                        byEq.filter { ShareResolver.matchesCategoryQuery(it, ctrl.matchCategoryQuery) }
                    else byEq

        val sorted = when (ctrl.sortMode) {
            // Newest import first.
            SortMode.IMPORTED    -> byTag.sortedByDescending { it.importedAt }
            // Sorts on the original filename lowercased, so case does not split the order.
            SortMode.TITLE       -> byTag.sortedBy { it.importedOriginalFilename.lowercase() }
            // Documents never opened count as 0, so they sort after every opened one, and ties
            // fall back to the newest import first.
            SortMode.LAST_OPENED -> byTag.sortedWith(compareByDescending<DocumentEntity> { it.lastOpenedAt ?: 0L }.thenByDescending { it.importedAt })
            // Grouped by documentType, then by filename ignoring case, so "b.pdf" and "B.pdf" sort
            // together.
            SortMode.FORMAT      -> byTag.sortedWith(compareBy({ it.documentType }, { it.importedOriginalFilename.lowercase() }))
        }

        // availableCategories lists every master category name, whatever filter is active.
        UiState(
            documents = sorted,
            availableCategories = masterCats.map { it.displayName },
            selectedFilter = ctrl.selectedFilter,
            sortMode = ctrl.sortMode,
            searchQuery = ctrl.searchQuery,
            selectionMode = sel.selectionMode,
            selectedDocIds = sel.selectedDocIds,
            pinnedIds = sel.pins,
            favoriteIds = sel.favoriteIds,
            decoyFolderName = decoyFolderName,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), UiState())

    val recovery: StateFlow<RecoveryState?> = _recovery.asStateFlow()

    init {
        // Move legacy category prefs into the database once.
        viewModelScope.launch { categoryManager.portLegacyPrefsOnce() }
        refreshAvailability()

        // Orphan check at start-up: recover automatically if enabled, otherwise prompt.
        viewModelScope.launch(Dispatchers.IO) {
            // Runs on IO. A zero count leaves recovery null, so no prompt is shown.
            val n = reconciler.countOrphans()
            if (n > 0) {
                // A positive count either starts recovery at once or publishes a PROMPT carrying
                // that count.
                if (autoRecover()) startRecovery()
                else _recovery.value = RecoveryState(RecoveryPhase.PROMPT, n)
            }
        }

        // Debounced full-text pass feeding `ftsMatches`.
        viewModelScope.launch {
            // The full-text pass runs only once query and scope have been unchanged for 300 ms.
            // Typing "abc" quickly triggers one search, not three.
            queryAndScope.debounce(300L).collectLatest { (q, scope) ->
                ftsMatches.value = LibrarySearch.search(getApplication(), q, scope)
            }
        }
    }

    private val linkedDeletes: LinkedDeletes by lazy { LinkedDeletes(documentDao, contentSourceDao) }

}
