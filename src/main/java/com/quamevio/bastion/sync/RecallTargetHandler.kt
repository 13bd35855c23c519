/*
 * Stores the tapped synced APK as the recall target in shared state, replacing any earlier one.
 */
package com.quamevio.bastion.sync

import androidx.compose.runtime.MutableState

class RecallTargetHandler(
    private val recallAppTarget: MutableState<SyncedApk?>,
) : (SyncedApk) -> Unit {

    override fun invoke(app: SyncedApk) {
        recallAppTarget.value = app
    }
}
