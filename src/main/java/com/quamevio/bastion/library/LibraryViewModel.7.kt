package com.quamevio.bastion.library

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import com.quamevio.bastion.database.CategoryEntity
import com.quamevio.bastion.database.DocumentEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray

class LibraryViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var prefs: SharedPreferences
    private lateinit var queryAndScope: Flow<Pair<String, LibrarySearch.Scope>>
    internal lateinit var ftsMatches: MutableStateFlow<Map<String, String>>
    private lateinit var favoriteIds: MutableStateFlow<Set<String>>

    enum class SortMode(val label: String) {
        IMPORTED("Import date"),
        TITLE("Title"),
        LAST_OPENED("Last opened"),
        FORMAT("Format"),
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

    // Bulk import state is shared across view model instances.
    private companion object {
        /**
         * SupervisorJob keeps one failed import child from cancelling the scope, so later imports
         * can still launch here; the scope does not end when a view model is cleared.
         */
        val bulkScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        /**
         * The starting state reports nothing running and all counts at zero.
         */
        val _bulkImport = MutableStateFlow(BulkImportState(false, 0, 0, 0, 0, 0))
        var bulkJob: Job? = null
    }

    private data class Controls(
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
        val match: com.quamevio.bastion.library.LibrarySearch.Match? = null,              // why a search row matched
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

}
