/*
 * Suspending wrapper that returns AppSyncRepository.listSyncedApks for the given context without
 * further processing.
 */
package com.quamevio.bastion.sync

import android.content.Context

private suspend fun loadStagedApks(context: Context): List<SyncedApk> =
    AppSyncRepository.listSyncedApks(context)
