package com.quamevio.bastion.sync

import com.quamevio.bastion.sync.model.SyncProgress
import com.quamevio.bastion.sync.model.SyncServerProfile
import kotlin.jvm.internal.Ref

suspend fun cleanupSharesBelowGold(
    client: SyncClient,
    profile: SyncServerProfile,
    model: SyncViewModel,
    curator: ShareCurator,
    md5s: Set<String>,
    cleaned: Ref.IntRef,
    errors: MutableList<String>
) {
    // Connects, then cleans up shares below Gold under the server's
    // remote path, checked against the given MD5 set.
    client.connect(profile).getOrThrow()
    model._progress.value = SyncProgress("Cleaning up shares")
    // cleaned is overwritten with this run's count, while errors are appended.
    curator.cleanupBelowGold(client, profile.remotePath, md5s).apply {
        cleaned.element = removed
        // this.errors is the result's list; the bare name means the parameter.
        errors += this.errors
    }
}
