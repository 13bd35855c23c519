/*
 * Reports a recalled app's package as uninstalled to AppSyncRepository, then bumps appsRescanTick
 * so anything reading that counter sees a change.
 */
package com.quamevio.bastion.sync

import android.content.Context
import androidx.compose.runtime.MutableState

class RecalledAppRescanAction(
    private val context: Context,
    private val app: RecalledApp,
    private val appsRescanTick: MutableState<Int>,
) : () -> Unit {

    override fun invoke() {
        AppSyncRepository.onUninstalled(context, app.packageName)
        appsRescanTick.value++
    }
}
