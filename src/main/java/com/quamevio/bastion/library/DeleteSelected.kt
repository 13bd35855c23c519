package com.quamevio.bastion.library

import com.quamevio.bastion.database.EmergencyPinKind
import com.quamevio.bastion.modules.LinkedDelete

/**
 * Deletes each chosen document (and unpins it from any emergency pin), then exits
 * selection and, if given, removes the links in [removeLinks].
 */
internal suspend fun LibraryViewModel.runDeleteSelected(
    documentIds: Set<String>,
    removeLinks: LinkedDelete.Ask?,
) {
    for (id in documentIds) {
        // Ids with no stored document are skipped so the rest of the batch still runs.
        val doc = documentDao.getById(id) ?: continue
        importHandler.deleteDocument(doc)
        emergencyPins.unpinEverywhere(EmergencyPinKind.DOCUMENT, doc.id)
    }
    exitSelection()
    // Runs only after every document is deleted and selection has exited.
    removeLinks?.let { linkedDeletes.removeLinks(it) }
}
