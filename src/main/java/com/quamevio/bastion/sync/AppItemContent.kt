/*
 * Renders one synced app row for a lazy list index, passing the install callback, a remembered
 * menu handler and, only when publishing is allowed, a remembered recall handler.
 */
package com.quamevio.bastion.sync

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class AppItemContent(
    private val items: List<SyncedApk>,
    private val installApk: (SyncedApk) -> Unit,
    private val viewModel: SyncViewModel,
    private val appMenu: MutableState<AppMenu?>,
    private val recallAppTarget: MutableState<SyncedApk?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val app = items[index]
        // remember keeps one handler instance across recompositions, each wrapping the
        // MutableState passed to this class.
        SyncedAppRow(
            app,
            installApk,
            remember { SyncedApkMenuHandler(appMenu) },
            if (viewModel.canPublish()) remember { RecallTargetHandler(recallAppTarget) } else null,
        )
    }
}
