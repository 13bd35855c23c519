/*
 * Callback that stores the chosen APK as the recall target, overwriting any earlier value in the
 * shared state.
 */
package com.quamevio.bastion.sync

import androidx.compose.runtime.MutableState

private class RecallAppTargetSetter(private val recallAppTarget: MutableState<SyncedApk?>) : (SyncedApk) -> Unit {
    override fun invoke(apk: SyncedApk) {
        recallAppTarget.value = apk
    }
}
