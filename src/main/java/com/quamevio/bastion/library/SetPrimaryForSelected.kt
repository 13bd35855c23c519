/*
 * Gives every selected document the same primary category, then ends selection.
 */
package com.quamevio.bastion.library

internal suspend fun LibraryViewModel.runSetPrimaryForSelected(ids: Set<String>, categoryId: String?) {
    for (id in ids) documentDao.setPrimaryCategoryExclusive(id, categoryId)
    exitSelection()
}
