package com.quamevio.bastion.library

import com.quamevio.bastion.database.EmergencyPinKind
import com.quamevio.bastion.sync.RecallSender
import com.quamevio.bastion.sync.provisioning.ProvisioningBundle

/**
 * Recall the selected originals: record one revocation per doc still in the
 * library, destroy our own copy (block + delete), drop the pins, then request
 * a recall.
 *
 * Ids no longer in the library are skipped.
 */
internal suspend fun LibraryViewModel.runRecallSelected(
    ids: Set<String>,
    reason: String,
) {
    for (id in ids) {
        // Ids missing from the library record no revocation and are never deleted or unpinned.
        val doc = documentDao.getById(id) ?: continue
        revocationStore.addIssue(
            ProvisioningBundle.Revocation(
                "DOCUMENT",
                doc.md5,
                reason,
            ),
            doc.title,
        )
        revocationStore.block(doc.md5)
        importHandler.deleteDocument(doc)
        emergencyPins.unpinEverywhere(EmergencyPinKind.DOCUMENT, doc.id)
    }
    // Selection ends even when every id was skipped.
    exitSelection()
    // One recall request for the whole batch.
    if (ids.isNotEmpty()) RecallSender.request()
}
