package com.quamevio.bastion.library

/** Adds the chosen category to every selected doc, then exits selection. */
internal suspend fun LibraryViewModel.runAddSecondaryToSelected(documentIds: Set<String>, categoryId: String) {
    for (id in documentIds) {
        documentDao.addSecondaryCategory(id, categoryId)
    }
    // Reached only if every insert above succeeded; an exception leaves selection active.
    exitSelection()
}
