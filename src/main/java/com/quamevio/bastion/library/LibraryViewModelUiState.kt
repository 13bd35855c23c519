/*
 * Builds the library screen's UiState from a snapshot of documents, document-category joins and
 * categories, plus the current Controls and Selection. Documents are filtered by category and then
 * by search match, sorted by the chosen mode, and mapped to LibraryDoc with their categories
 * resolved. The document count, continue-reading and chip categories come from the unfiltered
 * lists.
 */
package com.quamevio.bastion.library

import com.quamevio.bastion.database.CategoryEntity
import com.quamevio.bastion.database.CategoryNames
import com.quamevio.bastion.database.DocumentCategoryEntity
import com.quamevio.bastion.database.DocumentEntity
import com.quamevio.bastion.library.LibrarySearch.findOnOpen
import com.quamevio.bastion.library.LibrarySearch.why
import com.quamevio.bastion.library.LibraryViewModel.CategoryFilter
import com.quamevio.bastion.library.LibraryViewModel.Controls
import com.quamevio.bastion.library.LibraryViewModel.LibraryDoc
import com.quamevio.bastion.library.LibraryViewModel.Selection
import com.quamevio.bastion.library.LibraryViewModel.SortMode
import com.quamevio.bastion.library.LibraryViewModel.UiState

/**
 * Applies the category filter, then the search query, then the sort; allDocumentCount and
 * continueReading still count every doc.
 */
internal fun uiState(
    d: Triple<List<DocumentEntity>, List<DocumentCategoryEntity>, List<CategoryEntity>>,
    controls: Controls,
    selection: Selection
): UiState {
    val (docs, joins, categories) = d
    // Category lookup by id. A primary or joined id with no category in this list resolves to
    // null, and joined ones are dropped from secondaries.
    val byId = categories.associateBy { it.id }
    // Maps each document id to its joined category ids. Documents with no joins have no entry,
    // which is why the code falls back to emptyList.
    val labelsByDoc = joins.groupBy { it.documentId }.mapValues { (_, v) -> v.map { it.categoryId } }

    // An Of filter keeps a document whose primary category or any joined category has the filter
    // id. For example, Of(3) keeps a doc with primary 1 and a join to 3.
    val filtered = docs.asSequence()
        .filter { doc ->
            when (controls.filter) {
                CategoryFilter.All -> true
                CategoryFilter.Pinned -> doc.id in selection.favorites
                CategoryFilter.Uncategorized -> doc.primaryCategoryId == null
                is CategoryFilter.Of -> doc.primaryCategoryId == controls.filter.id || controls.filter.id in (labelsByDoc[doc.id] ?: emptyList())
            }
        }
        .filter { doc -> controls.query.isBlank() || why(doc.title, controls.query, controls.scope, controls.ftsMatches?.get(doc.id)) != null }

    val sorted = when (controls.sort) {
        // Titles are compared in lowercase, so "apple" sorts before "Banana".
        SortMode.TITLE -> filtered.sortedBy { it.title.lowercase() }
        SortMode.IMPORTED -> filtered.sortedByDescending { it.importedAt }
        // Never opened sorts last, then most recent first.
        SortMode.LAST_OPENED ->
            filtered.sortedWith(compareByDescending<DocumentEntity> { it.lastOpenedAt }.thenByDescending { it.importedAt })
        // Sorts by format in its natural order, then by lowercase title within each format.
        SortMode.FORMAT ->
            filtered.sortedWith(compareBy<DocumentEntity> { it.format }.thenBy { it.title.lowercase() })
    }

    // The match is computed again for each kept document and is null when the query is blank.
    // findOnOpen is derived from that match and the query.
    val outDocs = sorted.map { doc ->
        val match = if (controls.query.isBlank()) null else why(doc.title, controls.query, controls.scope, controls.ftsMatches?.get(doc.id))
        LibraryDoc(
            document = doc,
            primary = doc.primaryCategoryId?.let { byId[it] },
            secondaries = (labelsByDoc[doc.id] ?: emptyList()).mapNotNull { byId[it] },
            match = match,
            findOnOpen = findOnOpen(match, controls.query)
        )
    }.toList()

    // The category query narrows only the chip list. The categories field keeps every category.
    val outCats = if (controls.categoryQuery.isNotBlank()) {
        categories.filter { CategoryNames.matchesQuery(it.name, controls.categoryQuery) }
    } else categories

    // Taken from all documents, ignoring the filter and query. It is null if none was ever opened,
    // and on a tie the earlier document wins.
    val mostRecentOpened = docs
        .filter { it.lastOpenedAt != null }
        .maxByOrNull { it.lastOpenedAt!! }

    return UiState(
        docs = outDocs,
        allDocumentCount = docs.size,
        categories = categories,
        chipCategories = outCats,
        selectedFilter = controls.filter,
        sortMode = controls.sort,
        searchQuery = controls.query,
        searchScope = controls.scope,
        categoryFilterQuery = controls.categoryQuery,
        continueReading = mostRecentOpened,
        pinnedIds = selection.pinned,
        favoriteIds = selection.favorites,
        selectionMode = selection.selectionMode,
        selectedDocIds = selection.selected
    )
}
