/*
 * Connects to the server, then unshares each candidate and, unless pulling, copies each chosen
 * remote item, posting progress through the model per item. Results go into caller-owned
 * accumulators: matches and counters on success, "title: message" strings in errors on failure, so
 * one failing item never stops the rest. A failed connect throws before any item is touched.
 */
package com.quamevio.bastion.sync

import com.quamevio.bastion.sync.model.SyncLogItem
import com.quamevio.bastion.sync.model.SyncProgress
import com.quamevio.bastion.sync.model.SyncServerProfile
import kotlin.jvm.internal.Ref

suspend fun applyCurationTransfers(
    client: SyncClient,
    profile: SyncServerProfile,
    unshare: List<ShareCurator.Candidate>,
    model: SyncViewModel,
    action: ShareCurator.Action,
    curator: ShareCurator,
    inv: Inventories,
    pull: Boolean,
    remoteChosen: List<ShareCurator.RemoteItem>,
    review: ShareCurator.Review,
    unshared: MutableList<ShareCurator.Candidate>,
    alreadyGone: Ref.IntRef,
    removed: Ref.IntRef,
    errors: MutableList<String>,
    copied: Ref.IntRef,
    bytes: Ref.LongRef,
    log: MutableList<SyncLogItem>
) {
    // Unshares the chosen candidates, then copies the chosen remote items.
    client.connect(profile).getOrThrow()

    unshare.forEach { c ->
        model._progress.value = SyncProgress("Unsharing", c.title)
        val by = model.byFor(action)
        model.unshareOne(client, c, by, curator, inv)
            .onSuccess {
                unshared += c
                // A candidate the server no longer had still joins unshared, but is counted in
                // alreadyGone instead of removed.
                if (it == ShareCurator.Removed.ALREADY_GONE) alreadyGone.element++
                else removed.element++
            }
            .onFailure { errors += "${c.title}: ${it.message}" }
    }
    // Pull never copies.
    if (pull) return

    remoteChosen.forEach { r ->
        model._progress.value = SyncProgress("Copying", ShareCurator.titleOf(r))
        // destinationRoot must be set whenever remoteChosen is non-empty, or this throws.
        curator.copy(client, r, review.destinationRoot!!)
            .onSuccess {
                // With no server-side copy, a 5 MB entry adds 10 MB to bytes.
                copied.element++
                // Without server-side copy the data passes through
                // the phone, down and back up.
                if ("copy" !in client.capabilities) bytes.element += 2L * r.entry.size
                log += SyncLogItem(
                    SyncLogItem.Action.COPIED,
                    model.logKind(ShareCurator.kindOf(r.module)),
                    ShareCurator.titleOf(r),
                    model.destLabel(action)
                )
            }
            .onFailure { errors += "${ShareCurator.titleOf(r)}: ${it.message}" }
    }
}
