/*
 * Builds the content for one synced APK row of a lazy list. Install goes straight to the given
 * callback. Menu and recall become actions that put the chosen app into shared mutable state.
 */
package com.quamevio.bastion.sync

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class SyncedApkItemContent(
    private val items: List<SyncedApk>,
    private val installApk: (SyncedApk) -> Unit,
    private val viewModel: SyncViewModel,
    private val appMenu: MutableState<AppMenu?>,
    private val recallAppTarget: MutableState<SyncedApk?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        SyncedAppRow(
            app = items[index],
            onInstall = installApk,
            onMenu = SyncedApkMenuHandler(appMenu),
            onRecall =
                if (viewModel.canPublish()) {
                    RecallTargetHandler(recallAppTarget)
                } else {
                    null
                },
        )
    }
}
