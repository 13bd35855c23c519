package com.quamevio.bastion.sync

import com.quamevio.bastion.sync.model.RemoteFile

/**
 * Paths of the candidate peer lanes under [sharedTeamRoot].
 *
 * Every directory entry other than this device's own [ownDeviceId] lane and the
 * `_team` lane counts. Returns an empty list when the listing fails.
 */
suspend fun discoverPeerLanes(
    client: SyncClient,
    sharedTeamRoot: String,
    ownDeviceId: String,
): List<String> {
    val entries = client.listRemote(sharedTeamRoot).getOrNull() ?: return emptyList()
    return entries
        .filter { entry: RemoteFile ->
            entry.isDirectory && entry.name != "_team" && entry.name != ownDeviceId
        }
        .map { it.path }
}

/**
 * Depth-first removal of [root]: children are removed first, then the directory itself.
 * A failed listing counts as success; the first failed removal is returned as the failure.
 */
suspend fun deleteRemoteTree(client: SyncClient, root: String): Result<Unit> {
    // A root that can't be listed returns success without removing anything, not even the root
    // itself.
    val entries = client.listRemote(root).getOrElse { return Result.success(Unit) }
    for (entry in entries) {
        val result = if (entry.isDirectory) deleteRemoteTree(client, entry.path)
        else client.removeFile(entry.path)
        // Stops at the first failure, so later siblings and the root stay in place.
        result.onFailure { return Result.failure(it) }
    }
    // Reached only after every child removal succeeded.
    return client.removeDir(root)
}
