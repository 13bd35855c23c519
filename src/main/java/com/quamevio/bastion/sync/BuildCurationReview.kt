package com.quamevio.bastion.sync

import com.quamevio.bastion.sync.model.SyncServerProfile
import com.quamevio.bastion.sync.model.Transport

/**
 * Builds the curation review, adds module data (delta only over HTTPS) and prices
 * it against the publisher's local items and the client's storage.
 */
suspend fun buildCurationReview(
    model: SyncViewModel,
    client: SyncClient,
    action: ShareCurator.Action,
    roots: SyncViewModel.Roots,
    inventories: Inventories,
    server: SyncServerProfile,
): ShareCurator.Review {
    val base = model.buildReview(client, action, roots, inventories)
    // Delta is requested only over HTTPS. Every other transport passes false.
    val canDelta = server.transport == Transport.HTTPS
    val withData =
        model.withModuleData(client, base, roots, canDelta, server.remotePath, inventories)
    // Pricing runs last so it covers the module data added above.
    return ShareCurator.priced(withData, model.publisher.localItems(), client.storage)
}
