/*
 * Suspending wrapper that returns AppSyncRepository.recalledInstalledApps for the given context
 * without further processing.
 */
package com.quamevio.bastion.sync

import android.content.Context

private suspend fun loadRecalledApps(context: Context): List<RecalledApp> =
    AppSyncRepository.recalledInstalledApps(context)
