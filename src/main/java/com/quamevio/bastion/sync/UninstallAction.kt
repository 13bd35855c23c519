/*
 * Callback for a recalled app: records its package as pending uninstall, then asks the launcher to
 * start the uninstall intent built by ApkInstaller.
 */
package com.quamevio.bastion.sync

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState

private class UninstallAction(
    private val app: RecalledApp,
    private val row: RowScope,
    private val pendingUninstall: MutableState<String?>,
    private val uninstallLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) : () -> Unit {
    override fun invoke() {
        // Set before launching, so the pending package stays recorded even if the launch below
        // fails.
        pendingUninstall.value = app.packageName
        // Any exception from building or launching the intent is discarded.
        runCatching { uninstallLauncher.launch(ApkInstaller.uninstallIntent(app.packageName)) }
    }
}
