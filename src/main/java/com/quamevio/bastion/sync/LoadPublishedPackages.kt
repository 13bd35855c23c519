/*
 * Suspending wrapper that passes the context and staged APKs unchanged to
 * AppSyncRepository.publishedPackages.
 */
package com.quamevio.bastion.sync

import android.content.Context

private suspend fun loadPublishedPackages(context: Context, staged: List<SyncedApk>): Set<String> =
    AppSyncRepository.publishedPackages(context, staged)
