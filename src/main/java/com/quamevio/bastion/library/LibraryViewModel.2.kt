package com.quamevio.bastion.library

import android.app.Application
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.library.pdftext.PdfTextIndexer
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Holds library list and import state for the current operational profile.
 */
class LibraryViewModel(application: Application) : AndroidViewModel(application) {

    private val database = PassDatabase.get(application)
    private lateinit var importHandler: ImportHandler

    private lateinit var selectedFilter: MutableStateFlow<CategoryFilter>

    private lateinit var sortMode: MutableStateFlow<SortMode>

    private lateinit var searchScope: MutableStateFlow<LibrarySearch.Scope>

    private lateinit var prefs: SharedPreferences

    private lateinit var categoryFilterQuery: MutableStateFlow<String>

    private lateinit var importEvents: Channel<ImportResult>

    lateinit var bulkImport: StateFlow<BulkImportState>
        private set

    enum class SortMode(val label: String) {
        IMPORTED("Import date"),
        TITLE("Title"),
        LAST_OPENED("Last opened"),
        FORMAT("Format"),
    }

    /** The two counts reported by the indexer for this user, plus the number of extracted documents. */
    suspend fun pdfTextCounts(): Triple<Int, Int, Int> {
        val app = getApplication<Application>()
        // Triple order is first count, second count, then extracted documents; callers read it by
        // position.
        val (firstCount, secondCount) = PdfTextIndexer.countForUser(app)
        return Triple(firstCount, secondCount, PdfTextIndexer.extractedCount(app))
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
            onDone(PdfTextIndexer.removeExtracted(getApplication()))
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
        viewModelScope.launch {
            // Shared files are imported as copies, never linked in place, and
            // their sources are deleted after import.
            val cacheDir = getApplication<Application>().cacheDir
            bulkImport.runBulk(
                label = "Importing shared files",
                refs = uris.map {
                    // Every shared file is copied, whatever the storage default, unlike
                    // importDocument.
                    ImportRef.ContentImport(it, linkFile = false, cacheDir = cacheDir)
                },
                activeProfile = activeProfile,
                importHandler = importHandler,
                database = database,
                importScope = viewModelScope,
                signalsFor = { fileName -> fileName.nameSignals() },
                afterPixMove = true,
                deleteSourceAfterImport = true,
            )
        }
    }
}
