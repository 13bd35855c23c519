package com.quamevio.bastion.sync

/**
 * Clears the progress shown while a sync runs.
 */
internal fun SyncViewModel.clearSyncNowProgress() {
    // Null means no progress; every step writes this same shared state.
    _progress.value = null
}
