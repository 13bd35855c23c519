package com.quamevio.bastion.sync

import com.quamevio.bastion.sync.model.SyncProgress
import com.quamevio.bastion.sync.model.SyncServerProfile

import kotlin.jvm.internal.Ref

/**
 * Connects to [server] and pulls each picked team release in turn,
 * adding the pulled size to [bytes] and counting each pulled release in
 * [taken].
 */
internal suspend fun pullTeamReleases(
    client: SyncClient,
    server: SyncServerProfile,
    picked: List<ShareCurator.RemoteItem>,
    vm: SyncViewModel,

    // One line per release whose data did not arrive whole.
    errors: MutableList<String>,
    bytes: Ref.LongRef,
    taken: Ref.IntRef
) {
    // A failed connect throws here, so no release is pulled and nothing is added to errors, bytes
    // or taken.
    client.connect(server).getOrThrow()
    picked.forEach { item ->
        vm._progress.value = SyncProgress("Pulling", ShareCurator.titleOf(item))
        // A null result records one error line and moves on, so one incomplete release never stops
        // the rest from being pulled.
        when (val pull = vm.moduleSync.takePicked(client, item)) {
            null -> errors.add("${ShareCurator.titleOf(item)}: the data did not arrive whole")
            else -> {
                // Adds to whatever bytes and taken already hold; neither is reset here.
                bytes.element += pull
                taken.element++
            }
        }
    }
}
