package com.quamevio.bastion.library

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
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
import com.quamevio.bastion.database.ContentSourceEntity
import com.quamevio.bastion.database.DocumentEntity
import com.quamevio.bastion.database.EmergencyPinKind
import com.quamevio.bastion.emergency.EmergencyPinRepository
import com.quamevio.bastion.modules.LinkedDelete
import com.quamevio.bastion.modules.LinkedDeletes
import com.quamevio.bastion.library.pdftext.PdfTextIndexer
import com.quamevio.bastion.library.pdftext.PdfTextRules
import com.quamevio.bastion.sync.provisioning.RevocationStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.ensureActive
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
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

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
    internal val documentDao: DocumentDao = db.documentDao()
    internal val importHandler: ImportHandler = ImportHandler(app, documentDao)
    val categoryManager: CategoryManager = CategoryManager(prefs, db.categoryDao())

    internal val emergencyPins: EmergencyPinRepository =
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

    internal val revocationStore: RevocationStore = RevocationStore(prefs)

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
    internal val searchQuery = MutableStateFlow("")
    /** Search scope, read from prefs at start-up. */
    internal val searchScope = MutableStateFlow(
        LibrarySearch.Scope.parse(
            prefs.getString("lib_search_scope", null)
        )
    )

    /** Search query paired with its scope; debounced where the full-text pass is triggered. */
    @OptIn(kotlinx.coroutines.FlowPreview::class)
    private val queryAndScope = combine(searchQuery, searchScope) { q, s -> q to s }
    private val categoryFilterQuery = MutableStateFlow("")

    // Full-text matches, kept in memory only.
    internal val ftsMatches = MutableStateFlow<Map<String, String>?>(null)

    /**
     * Read once when the ViewModel is built.
     */
    private val favoriteIds = MutableStateFlow(loadFavorites())

    // Pinned ids follow the active operational profile.
    private val pinnedIds: Flow<Set<String>> =
        activeProfileId.flatMapLatest { profileId ->
            if (profileId == null) flowOf(emptySet()) else flow { emitPinnedIds(this, profileId) }
        }

    // ── One-shot events ───────────────────────────────────────────────────────
    internal val importEvents = Channel<ImportResult>(Channel.BUFFERED)
    /**
     * Each import result is delivered to one collector once, and results sent with no collector
     * wait in the buffer.
     */
    val importResults: Flow<ImportResult> = importEvents.receiveAsFlow()

    /** Summaries of finished inbound batches, shown once by the host. */
    internal val inboundSummaryEvents = Channel<String>(Channel.BUFFERED)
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
    internal val _recovery = MutableStateFlow<RecoveryState?>(null)
    // ── Controls (filter / sort / query and scope / full-text matches / category query) ──
    private val controls: Flow<Controls> =
        combine(selectedFilter, sortMode, queryAndScope, ftsMatches, categoryFilterQuery, ::combineControls)

    // ── Selection (multi-select) ──────────────────────────────────────────
    private val selectionMode = MutableStateFlow(false)
    private val selectedDocIds = MutableStateFlow<Set<String>>(emptySet())

    /** Progress and completion of the background PDF text indexing. */
    val pdfTextProgress: StateFlow<PdfTextIndexer.Progress?> = PdfTextIndexer.progress
    val pdfTextFinished: SharedFlow<PdfTextRules.Summary> = PdfTextIndexer.finished

    /** Whether PDF text indexing is supported on this device. */
    val pdfTextSupported: Boolean get() = PdfTextIndexer.supported

    val bulkImport: StateFlow<BulkImportState?> = _bulkImport.asStateFlow()

    // ── Selection: pins + favourites + multi-select ──────────────
    private val selection: Flow<Selection> =
        combine(pinnedIds, favoriteIds, selectionMode, selectedDocIds, ::selectionOf)

    // ── Core data: documents, secondary categories, master categories ──────────────
    private val core: Flow<Triple<List<DocumentEntity>, List<DocumentCategoryEntity>, List<CategoryEntity>>> =
        combine(documentDao.observeAll(), documentDao.observeAllSecondaries(), categoryManager.observeCategories(), ::combineCore)

    // ── UI state: core + controls + selection ────────────
    //   filter by category, then by the search query, then sort (LibraryViewModelUiState.kt)
    val uiState: StateFlow<UiState> = combine(core, controls, selection) { c, ctrl, sel ->
        com.quamevio.bastion.library.uiState(c, ctrl, sel)
    }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), UiState())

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
                if (autoRecover()) {
                    _recovery.value = RecoveryState(RecoveryPhase.RUNNING, n, 0, n, null)
                    startRecovery()
                } else _recovery.value = RecoveryState(RecoveryPhase.PROMPT, n)
            }
        }

        // Debounced full-text pass feeding `ftsMatches`.
        viewModelScope.launch {
            // The full-text pass runs only once query and scope have been unchanged for 300 ms.
            // Typing "abc" quickly triggers one search, not three.
            queryAndScope.debounce(300L).collectLatest { (q, scope) ->
                collectFtsMatches(q to scope)
            }
        }
    }

    /** Linked-object cleanup for the application, created on first use. */
    internal val linkedDeletes: LinkedDeletes by lazy {
        LinkedDeletes.of(getApplication())
    }

    /** The two counts reported by the indexer for this user, plus the number of extracted documents. */
    suspend fun pdfTextCounts(): Triple<Int, Int, Int> {
        val app = getApplication<Application>()
        // Triple order is missing, legacy, then extracted documents; callers read it by
        // position.
        val (missing, legacy) = PdfTextIndexer.countForUser(app)
        return Triple(missing, legacy, PdfTextIndexer.extractedCount(app))
    }

    fun startPdfText() {
        PdfTextIndexer.startForUser(getApplication())
    }

    fun cancelPdfText() {
        PdfTextIndexer.cancel()
    }

    fun removeExtractedPdfText(onDone: (Int) -> Unit) {
        viewModelScope.launch {
            // viewModelScope runs on the main thread, so onDone gets the number removed there.
            runRemoveExtractedPdfText(onDone)
        }
    }

    fun onSearchScopeToggled(titles: Boolean) {
        // The new scope is derived from the current one and which toggle changed.
        val scope = LibrarySearch.toggle(searchScope.value, titles)
        searchScope.value = scope
        // The in-memory value is set first so the UI updates before the asynchronous write
        // finishes.
        prefs.edit().putString("lib_search_scope", scope.name).apply()
    }

    fun onCategoryFilterQueryChanged(query: String) { categoryFilterQuery.value = query }

    fun onSortChanged(mode: SortMode) { sortMode.value = mode }

    fun onFilterSelected(filter: CategoryFilter) {
        selectedFilter.value = filter
    }

    /** A category chip: filters to the category, or back to All when it is already the filter. */
    fun onCategoryClick(cat: CategoryEntity) {
        val current = selectedFilter.value
        selectedFilter.value = if ((current as? CategoryFilter.Of)?.id == cat.id) CategoryFilter.All else CategoryFilter.Of(cat.id)
    }

    fun importDocument(uri: Uri, activeProfile: OperationalProfile) {
        viewModelScope.launch {
            // Read the storage setting once so the permission step and the import below use the
            // same link choice.
            val linkFile = StorageLocation.isLinkDefault(getApplication())
            if (linkFile) {
                // A linked file is read in place, so keep read access to it
                // across restarts. Failure is ignored.
                try {
                    getApplication<Application>().contentResolver
                        .takePersistableUriPermission(
                            uri, Intent.FLAG_GRANT_READ_URI_PERMISSION,
                        )
                } catch (_: SecurityException) {
                    // Provider didn't grant persistable access — nothing to hold.
                }
            }
            // Each call sends exactly one result, whether the permission was granted or not.
            importEvents.send(
                importHandler.import(uri, activeProfile, linkFile = linkFile),
            )
        }
    }

    /**
     * Imports every file shared into the app from another app (share sheet /
     * Open-with).
     */
    fun importInbound(uris: List<Uri>, activeProfile: OperationalProfile) {
        // An empty share returns before any bulk run is launched, so no progress state is started
        // for nothing.
        if (uris.isEmpty()) return
        viewModelScope.launch { runImportInbound(uris, activeProfile) }
    }

    fun importFolder(
        treeUri: Uri,
        activeProfile: OperationalProfile,
        referenced: Boolean = false,
    ) {
        // Only one bulk import runs at a time; a call made while one is active is ignored, not
        // queued.
        if (bulkJob?.isActive == true) return
        if (referenced) {
            try {
                getApplication<Application>().contentResolver.takePersistableUriPermission(
                    treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            } catch (_: SecurityException) {
                // Persisted access was refused; the import continues without it.
            }
        }
        bulkJob = bulkScope.launch {
            val tree = importHandler.listImportableTree(treeUri)
            val categoryIds = LinkedHashMap<String, String?>()
            val spellings = importHandler.libraryFolderSpellings()
            // Every folder chain is added before any category is resolved.
            tree.supported.forEach { spellings.addChain(it.folderSegments) }

            // Resolve a folder segment to a category id once and reuse the cached id afterwards.
            suspend fun categoryFor(segment: String): String? = categoryIds.getOrPut(segment) {
                categoryManager.resolveOrCreate(segment, spellings)
            }

            var processed = 0
            var imported = 0
            var alreadyInLibrary = 0
            // Starts at the unsupported count and grows with each failed import.
            var skipped = tree.unsupportedCount
            val total = tree.supported.size
            _bulkImport.value = BulkImportState(
                running = true,
                processed = 0,
                total = total,
                imported = 0,
                duplicates = 0,
                skipped = skipped,
            )
            try {
                for (file in tree.supported) {
                    // Checks for cancellation between files, so a cancelled import stops before
                    // the next file.
                    ensureActive()
                    val folders = file.folderSegments
                    // The last segment is the main category and the rest become tags: ["a", "b",
                    // "c"] gives category "c" with tags "a" and "b".
                    val topFolder = folders.lastOrNull()
                    val topCategoryId = topFolder?.let {
                        categoryFor(it)
                    }
                    val extras = folders.dropLast(1).mapNotNull { categoryFor(it) }
                    // Folders ["a", "b"] and name "x.pdf" give "a/b/x.pdf".
                    val currentPath = (folders + file.displayName).joinToString("/")
                    when (
                        val result = importHandler.import(
                            file.uri,
                            activeProfile,
                            topCategoryId,
                            tags = extras,
                            referenced = referenced,
                            currentPath = currentPath,
                        )
                    ) {
                        is ImportResult.Success -> {
                            imported++
                            if (referenced) {
                                // Only successful referenced imports record their source;
                                // duplicates record nothing.
                                contentSourceDao.upsert(
                                    ContentSourceEntity(
                                        md5 = result.document.md5,
                                        sourceUri = file.uri.toString(),
                                        treeUri = treeUri.toString(),
                                        label = treeUri.lastPathSegment ?: "Linked source",
                                        lastSeenAt = System.currentTimeMillis(),
                                    )
                                )
                            }
                        }
                        is ImportResult.Duplicate -> alreadyInLibrary++
                        else -> skipped++
                    }
                    // Counts every processed file, whatever its outcome, so processed ends equal to
                    // imported + alreadyInLibrary + skipped after the initial unsupported count.
                    processed++
                    _bulkImport.value = BulkImportState(
                        running = true,
                        processed = processed,
                        total = total,
                        imported = imported,
                        duplicates = alreadyInLibrary,
                        skipped = skipped,
                    )
                }
            } finally {
                // Runs on cancellation too, so the final counts are always published. Every file
                // raises processed, so processed < total only when the loop stopped early.
                _bulkImport.value = BulkImportState(
                    running = false,
                    processed = processed,
                    total = total,
                    imported = imported,
                    duplicates = alreadyInLibrary,
                    skipped = skipped,
                    cancelled = processed < total,
                )
            }
        }
    }

    /**
     * Does nothing when no bulk job has been stored.
     */
    fun cancelFolderImport() { bulkJob?.cancel() }

    fun dismissFolderImportSummary() { _bulkImport.value = null }

    /**
     * Allows explicitly setting the primary category for a document and enforces uniqueness lock.
     */
    fun setPrimaryCategory(docId: String, categoryId: String?) {
        viewModelScope.launch { documentDao.setPrimaryCategoryExclusive(docId, categoryId) }
    }

    fun addSecondaryCategory(docId: String, categoryId: String) {
        viewModelScope.launch { documentDao.addSecondaryCategory(docId, categoryId) }
    }

    fun removeSecondaryCategory(docId: String, categoryId: String) {
        viewModelScope.launch { documentDao.removeSecondary(docId, categoryId) }
    }

    /** Linked objects owned by [docs], looked up on the IO dispatcher, or null when
     *  the lookup fails. Failures leave the document itself deletable. */
    suspend fun linkedDeleteAsk(docs: List<DocumentEntity>): LinkedDelete.Ask? =
        withContext(Dispatchers.IO) {
            // Keyed by document id, so a duplicate id keeps the md5 of the last entry.
            runCatching { linkedDeletes.forDocuments(docs.associate { it.id to it.md5 }) }.getOrNull()
        }

    suspend fun linkedDeleteAskForSelection(): LinkedDelete.Ask? {
        val ids = selectedDocIds.value
        // Reads the selection once at call time; ids with no stored row are dropped.
        val docs = withContext(Dispatchers.IO) { linkedDeleteDocs(ids) }
        return linkedDeleteAsk(docs)
    }

    fun deleteDocument(
        document: DocumentEntity,
        removeLinks: LinkedDelete.Ask? = null
    ) {
        viewModelScope.launch {
            // Steps run in order: if deleting the document throws, its pins and linked objects are
            // left in place.
            importHandler.deleteDocument(document)
            emergencyPins.unpinEverywhere(EmergencyPinKind.DOCUMENT, document.id)
            // Linked objects are removed only when the caller passes an ask.
            removeLinks?.let { linkedDeletes.removeLinks(it) }
        }
    }

    /** Create a new category and select it as the current filter. */
    fun createCategoryAndSelect(name: String, colorToken: String? = null) {
        viewModelScope.launch {
            // When create returns null, the current filter stays unchanged.
            categoryManager.create(name, colorToken)?.let { selectedFilter.value = CategoryFilter.Of(it.id) }
        }
    }

    // ── Category management ──────────────────────────────────────────────

    fun createCategory(name: String, colorToken: String?) {
        viewModelScope.launch { categoryManager.create(name, colorToken) }
    }

    // Creates a category and returns its id, or null when no category was created.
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
            // The filter check runs only after delete returns.
            categoryManager.delete(id)
            // If the deleted category was the active filter, fall back to All.
            val current = selectedFilter.value
            // Only a CategoryFilter.Of carries an id, so the safe cast leaves All and other
            // filters untouched.
            if ((current as? CategoryFilter.Of)?.id == id) selectedFilter.value = CategoryFilter.All
        }
    }

    // ── Selection / bulk operations ──────────────────────────────────────

    fun enterSelection(docId: String) {
        selectionMode.value = true
        // This replaces any earlier selection with just this doc.
        selectedDocIds.value = setOf(docId)
    }

    fun toggleSelected(docId: String) {
        val current = selectedDocIds.value
        // A new set is assigned each time, so StateFlow sees a changed value and emits.
        selectedDocIds.value = if (docId in current) current - docId else current + docId
    }

    /** Bulk-select: adds [ids] to the selection in one emission and enters selection mode.
     *  Unlike [toggleSelected] this is add-only: it never deselects. */
    fun selectDocs(ids: Collection<String>) {
        // An empty collection leaves both the selection and selection mode unchanged.
        if (ids.isEmpty()) return
        selectionMode.value = true
        selectedDocIds.value = selectedDocIds.value + ids
    }

    fun exitSelection() {
        selectionMode.value = false
        selectedDocIds.value = emptySet()
    }

    /** Links every selected doc to [categoryId] as a secondary category. */
    fun addSecondaryToSelected(categoryId: String) {
        // The selection is read before launching, so clearing or changing it right afterwards does
        // not alter which docs this operation touches.
        val ids = selectedDocIds.value
        viewModelScope.launch { runAddSecondaryToSelected(ids, categoryId) }
    }

    /** Makes [categoryId] the primary category of every selected doc. */
    fun setPrimaryForSelected(categoryId: String?) {
        // Snapshot taken before launching, as in addSecondaryToSelected.
        val ids = selectedDocIds.value
        viewModelScope.launch { runSetPrimaryForSelected(ids, categoryId) }
    }

    /** Deletes every selected doc; [removeLinks] is passed on for linked items. */
    fun deleteSelected(removeLinks: LinkedDelete.Ask? = null) {
        val ids = selectedDocIds.value
        viewModelScope.launch { runDeleteSelected(ids, removeLinks) }
    }

    /** Recalls every selected doc with the given [reason]. */
    fun recallSelected(reason: String) {
        val ids = selectedDocIds.value
        viewModelScope.launch { runRecallSelected(ids, reason) }
    }

    // ── Emergency Defaults ───────────────────────────────────────────────

    fun pinDocument(docId: String, global: Boolean) {
        viewModelScope.launch {
            emergencyPins.pin(
                kind = EmergencyPinKind.DOCUMENT, refId = docId,
                global = global, activeProfileId = activeProfileId.value,
            )
        }
    }

    fun unpinDocument(docId: String) {
        viewModelScope.launch {
            // This removes the doc's pins however they were made, whether global or not.
            emergencyPins.unpinEverywhere(EmergencyPinKind.DOCUMENT, docId)
        }
    }

    // True when the URI can still be opened for reading.
    private fun isReachable(uriStr: String?): Boolean {
        // A null URI, a null stream or any exception while opening counts as unreachable; the
        // stream is opened only to test access and is closed again by use.
        return if (uriStr == null) false else try {
            getApplication<Application>().contentResolver
                .openInputStream(Uri.parse(uriStr))?.use { true } ?: false
        } catch (e: Exception) { false }
    }

    // ── Linked sources ────────────────────────────────────────────────────────

    /** Refresh availability flags across all linked docs. Heal where possible, show gaps. */
    fun refreshAvailability() {
        viewModelScope.launch(Dispatchers.IO) {
            for (doc in documentDao.referencedDocs()) {
                if (isReachable(doc.sourceUri)) {
                    if (!doc.available) documentDao.setAvailable(doc.id, true)
                    doc.sourceUri?.let {
                        contentSourceDao.touch(doc.md5, it, System.currentTimeMillis())
                    }
                } else {
                    // Original gone — try to silently reconnect to another copy
                    val alt = contentSourceDao.forMd5(doc.md5)
                        .firstOrNull { it.sourceUri != doc.sourceUri && isReachable(it.sourceUri) }
                    if (alt != null) {
                        documentDao.relinkSource(doc.id, alt.sourceUri)
                        contentSourceDao.touch(alt.md5, alt.sourceUri, System.currentTimeMillis())
                    } else if (doc.available) {
                        documentDao.setAvailable(doc.id, false)
                    }
                }
            }
        }
    }

    suspend fun loadLinkedSources(): List<LinkedSource> = withContext(Dispatchers.IO) {
        contentSourceDao.all()
            .groupBy { it.treeUri }
            .map { (treeUri, sources) ->
                val first = sources.first()
                // A tree counts as reachable if any one of its files is.
                val anyReachable = sources.any { isReachable(it.sourceUri) }
                // Counts distinct content, so for example three files where two share an md5 give
                // 2.
                val count = sources.map { it.md5 }.distinct().size
                LinkedSource(treeUri, first.label, anyReachable, count)
            }
            .sortedWith(LibraryViewModelLoadLinkedSourcesComparator())
    }

    fun removeLinkedSource(treeUri: String) {
        viewModelScope.launch {
            // The tree's linked documents leave the library with it.
            val leaves = contentSourceDao.all().filter { it.treeUri == treeUri }.map { it.sourceUri }.toSet()
            contentSourceDao.deleteTree(treeUri)
            // Files on disk are untouched — only the link is dropped
            for (doc in documentDao.getAllOnce()) {
                if (doc.storageMode != "REFERENCED" || doc.sourceUri !in leaves) continue
                importHandler.deleteDocument(doc)
                emergencyPins.unpinEverywhere(EmergencyPinKind.DOCUMENT, doc.id)
            }
            refreshAvailability()
        }
    }

    fun autoRecover(): Boolean = prefs.getBoolean("lib_auto_recover", false)

    fun setAutoRecover(enabled: Boolean) = prefs.edit().putBoolean("lib_auto_recover", enabled).apply()

    /** Kick off a recovery pass over orphans, reporting progress as it goes. */
    fun startRecovery() {
        // A second call while a pass is still active is ignored, so only one recovery job runs at
        // a time.
        if (recoveryJob?.isActive == true) return
        // Captured before the state is overwritten with RUNNING; with no prior state the count
        // starts at 0.
        val orphanCount = _recovery.value?.orphanCount ?: 0
        recoveryJob = viewModelScope.launch {
            _recovery.value = RecoveryState(RecoveryPhase.RUNNING, orphanCount, 0, orphanCount, null)
            val summary = reconciler.recover { done, total ->
                setRecoveryRunning(orphanCount, done, total)
            }
            // DONE clears the progress counters; the outcome is carried only by the summary.
            _recovery.value = RecoveryState(RecoveryPhase.DONE, orphanCount, 0, 0, summary)
        }
    }

    fun dismissRecovery() {
        _recovery.value = null
    }

    // Favourites are persisted as a JSON array of doc ids.
    fun toggleFavorite(docId: String) {
        val cur = favoriteIds.value
        // A present id is removed and an absent one added, so toggling the same id twice restores
        // the original set.
        val updated = if (docId in cur) cur - docId else cur + docId
        favoriteIds.value = updated
        // The whole set is rewritten on every toggle; the in-memory flow is updated first, and
        // apply() persists without blocking.
        prefs.edit().putString("lib_favorites", JSONArray(updated.toList()).toString()).apply()
    }

    private fun loadFavorites(): Set<String> {
        // A missing key gives no favourites.
        val json = prefs.getString("lib_favorites", null) ?: return emptySet()
        // A stored value that is not a JSON array of strings also yields an empty set instead of
        // throwing.
        return try {
            val array = JSONArray(json)
            (0 until array.length()).map { array.getString(it) }.toSet()
        } catch (_: Exception) { emptySet() }
    }

    data class BulkImportState(
        val running: Boolean,
        val processed: Int,
        val total: Int,
        val imported: Int,
        val duplicates: Int,
        val skipped: Int,
        val cancelled: Boolean = false,
    )

    sealed interface CategoryFilter {
        data object All : CategoryFilter
        data class Of(val id: String) : CategoryFilter
        data object Pinned : CategoryFilter
        data object Uncategorized : CategoryFilter
    }

    internal data class Controls(
        val filter: CategoryFilter,
        val sort: SortMode,
        val queryAndScope: Pair<String, LibrarySearch.Scope>,
        val ftsMatches: Map<String, String>?,
        val categoryQuery: String,
    ) {
        val query: String get() = queryAndScope.first
        val scope: LibrarySearch.Scope get() = queryAndScope.second
    }

    /** One library row with its primary and secondary categories already resolved. */
    data class LibraryDoc(
        val document: DocumentEntity,
        val primary: CategoryEntity?,
        val secondaries: List<CategoryEntity>,
        val match: LibrarySearch.Match? = null,              // why a search row matched
        val findOnOpen: String? = null,
    )

    /** A linked folder: its tree URI, label, whether it is still reachable and how many
     *  items it holds. */
    data class LinkedSource(
        val treeUri: String,
        val label: String,
        val reachable: Boolean,
        val itemCount: Int,
    )

    /** Phase, progress and result of the recovery of orphaned documents. */
    data class RecoveryState(
        val phase: RecoveryPhase,
        val orphanCount: Int = 0,
        val processed: Int = 0,
        val total: Int = 0,
        val summary: LibraryReconciler.Summary? = null,
    )

    /**
     * Groups the pin, favorite and multi-select sets so they travel as one value.
     */
    internal data class Selection(
        val pinned: Set<String>,
        val favorites: Set<String>,
        val selectionMode: Boolean,
        val selected: Set<String>,
    )

    /**
     * Defaults are fixed values, not read from preferences, so sortMode and searchScope here can
     * differ from the stored choices until state is built from the flows.
     */
    data class UiState(
        val docs: List<LibraryDoc> = emptyList(),
        val allDocumentCount: Int = 0,
        val categories: List<CategoryEntity> = emptyList(),
        /** The categories shown as filter chips. */
        val chipCategories: List<CategoryEntity> = emptyList(),
        val selectedFilter: CategoryFilter = CategoryFilter.All,
        val sortMode: SortMode = SortMode.IMPORTED,
        val searchQuery: String = "",
        val searchScope: LibrarySearch.Scope = LibrarySearch.Scope.BOTH,
        val categoryFilterQuery: String = "",
        val continueReading: DocumentEntity? = null,
        val pinnedIds: Set<String> = emptySet(),
        val favoriteIds: Set<String> = emptySet(),
        val selectionMode: Boolean = false,
        val selectedDocIds: Set<String> = emptySet(),
    )
}
