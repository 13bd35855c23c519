/*
 * Callback that reports a package as uninstalled to AppSyncRepository and then increments a shared
 * counter, so readers of appsRescanTick see a new value.
 */
package com.quamevio.bastion.sync

import android.content.Context
import androidx.compose.runtime.MutableState

private class UninstallRescanAction(
    private val context: Context,
    private val app: RecalledApp,
    private val appsRescanTick: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        AppSyncRepository.onUninstalled(context, app.packageName)
        appsRescanTick.value++
    }
}
