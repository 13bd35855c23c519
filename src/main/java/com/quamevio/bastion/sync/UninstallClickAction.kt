/*
 * Starts uninstalling a recalled app by recording its package as pending in shared state, then
 * launching the uninstall intent from ApkInstaller through an activity-result launcher.
 */
package com.quamevio.bastion.sync

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState

class UninstallClickAction(
    private val app: RecalledApp,
    private val rowScope: RowScope,
    private val pendingUninstall: MutableState<String?>,
    private val uninstallLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) : () -> Unit {

    override fun invoke() {
        // Set before the launch, so the package is already recorded when a result comes back.
        pendingUninstall.value = app.packageName
        // runCatching swallows any launch failure, and pendingUninstall stays set.
        runCatching { uninstallLauncher.launch(ApkInstaller.uninstallIntent(app.packageName)) }
    }
}
