/*
 * Suspending wrapper that hands the context and staged APK list unchanged to
 * AppSyncRepository.installedWithoutInstaller.
 */
package com.quamevio.bastion.sync

import android.content.Context

private suspend fun loadInstalledWithoutInstaller(context: Context, staged: List<SyncedApk>): List<InstalledApp> =
    AppSyncRepository.installedWithoutInstaller(context, staged)
