/*
 * Publishes each package's picked tools over one connection and updates progress for each package.
 * Counts, byte totals, log entries and error messages go into holders the caller passes in, so
 * results build up across the loop.
 */
package com.quamevio.bastion.sync

import com.quamevio.bastion.sync.model.SyncLogItem
import com.quamevio.bastion.sync.model.SyncProgress
import com.quamevio.bastion.sync.model.SyncServerProfile
import kotlin.jvm.internal.Ref

/**
 * Publishes the tool data of each picked module to the team library, one publish per package.
 * Successful publishes are counted and logged; failures are collected into [errors].
 */
internal suspend fun SyncViewModel.publishModuleDataWork(
    client: SyncClient,
    server: SyncServerProfile,
    modules: Map<String, List<String>>,
    titles: Map<String, String>,
    destRoot: String,
    by: SyncIndex.By,
    sent: Ref.IntRef,
    bytes: Ref.LongRef,
    log: MutableList<SyncLogItem>,
    dest: String,
    errors: MutableList<String>,
) {
    // A failed connection throws here, before any package is published, logged or counted.
    client.connect(server).getOrThrow()
    for ((packageName, toolIds) in modules) {
        val keys = toolIds.map { ModuleDataPickers.itemKey(packageName, it) }
        val title = ModuleDataPickers.publishedTitle(keys, titles, null)
        // When no published title is derived, progress shows the package name instead.
        _progress.value = SyncProgress("Publishing", title ?: packageName)
        // fold turns a failed publish into an entry in errors, and the loop goes on to the next
        // package.
        moduleSync.publish(client, packageName, destRoot, by, toolIds, title).fold(
            onSuccess = { result ->
                if (!result.unchanged) {
                    // Unchanged publishes are still logged with "(no change)" but add nothing to
                    // sent or bytes.
                    sent.element++
                    bytes.element += result.bytes
                }
                val label = if (result.unchanged) "${result.title} (no change)" else result.title
                log += SyncLogItem(SyncLogItem.Action.SHARED, "tool data", label, dest)
            },
            onFailure = { errors += "${title ?: packageName}: ${it.message}" },
        )
    }
}
