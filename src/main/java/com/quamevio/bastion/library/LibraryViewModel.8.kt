package com.quamevio.bastion.library

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.quamevio.bastion.database.BastionDatabase
import com.quamevio.bastion.database.CategoryEntity
import com.quamevio.bastion.database.DocumentEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

/**
 * View model for the document library. It holds the state flows used for filtering, sorting,
 * searching, pinning, favoriting and selecting documents, along with the nested state types
 * that describe the library screen and the recovery process.
 */
class LibraryViewModel(
    application: Application,
) : AndroidViewModel(application) {

    /** How the library grid is ordered. */
    enum class SortMode(val label: String) {
        /**
         * IMPORTED matches the UiState default sort. Each label is the display text for its mode.
         */
        IMPORTED("Import date"),
        TITLE("Title"),
        LAST_OPENED("Last opened"),
        FORMAT("Format"),
    }

    /**
     * Built from the application context, so the DAO is not tied to any activity. pinnedIds comes
     * from this DAO, while favoriteIds starts empty and stays in memory.
     */
    private val dao = BastionDatabase.get(application).documentDao()
    /**
     * Preferences are read only once, at construction, to seed sortMode and searchScope; later
     * changes to the stored values do not reach these flows.
     */
    private val preferences = BastionPreferences(application)

    enum class RecoveryPhase { PROMPT, RUNNING, DONE }

    /** Phase, progress and result of the recovery of orphaned documents. */
    data class RecoveryState(
        val phase: RecoveryPhase,
        val orphanCount: Int = 0,
        val processed: Int = 0,
        val total: Int = 0,
        val summary: LibraryReconciler.Summary? = null,
    )

    /** The selected category filter. */
    private val selectedFilter: MutableStateFlow<CategoryFilter> = MutableStateFlow(CategoryFilter.All)

    /** The sort mode, initialised from [preferences]. */
    private val sortMode = MutableStateFlow(preferences.getLibrarySort())

    /** The live library search query. */
    private val searchQuery = MutableStateFlow("")

    /** What the search query matches, initialised from [preferences]. */
    private val searchScope = MutableStateFlow(preferences.getSearchScope())

    /** The filter-this-list field on the manage-categories sheet. */
    private val categoryFilterQuery = MutableStateFlow("")

    /** IDs of pinned documents. */
    private val pinnedIds: Flow<Set<String>> = dao.observePinnedIds().map { it.toSet() }

    /** IDs of favorited documents. */
    private val favoriteIds = MutableStateFlow<Set<String>>(emptySet())

    /** Whether the library is in multi-select mode. */
    private val selectionMode = MutableStateFlow(false)

    /** IDs of documents currently checked in multi-select mode. */
    private val selectedDocIds = MutableStateFlow<Set<String>>(emptySet())

    /**
     * Groups the pin, favorite and multi-select sets so they travel as one value.
     */
    private data class Selection(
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
