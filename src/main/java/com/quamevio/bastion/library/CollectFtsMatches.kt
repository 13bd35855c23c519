package com.quamevio.bastion.library

/**
 * Runs the FTS query built from [pair] and publishes the per-doc snippets. Blank query → null.
 * Any failure → empty snippet map.
 */
internal suspend fun LibraryViewModel.collectFtsMatches(pair: Pair<String, LibrarySearch.Scope>) {
    val (s, scope) = pair
    // Null means no search is active, while the empty maps below mean a search ran but produced no
    // snippets.
    if (s.isBlank()) { ftsMatches.value = null; return }
    ftsMatches.value = try {
        val match = LibrarySearch.matchExpression(s, scope)
        if (match == null) {
            // Nothing to match — clear snippets.
            emptyMap()
        } else {
            // If several rows share a documentId, associate keeps only the last extract for that
            // document.
            documentDao.searchFtsExtracts(
                match,
                "\u0002",
                "\u0003",
                "\u2026",
            ).associate { it.documentId to it.extract }
        }
    } catch (e: Exception) {
        // A failing FTS query yields no snippets instead of breaking the search.
        emptyMap()
    }
}
