package com.quamevio.bastion.library

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/** Pairs the current [searchQuery] with the current [searchScope]. */
val LibraryViewModel.queryAndScope: Flow<Pair<String, LibrarySearch.Scope>>
    get() = combine(searchQuery, searchScope) { query, scope -> query to scope }
