package com.quamevio.bastion.library

/** Builds the combined [LibraryViewModel.Controls] from the five control values. */
internal fun combineControls(
    category: LibraryViewModel.CategoryFilter,
    sort: LibraryViewModel.SortMode,
    findState: Pair<String, LibrarySearch.Scope>,
    fts: Map<String, String>?,
    homeView: String,
): LibraryViewModel.Controls = LibraryViewModel.Controls(category, sort, findState, fts, homeView)
