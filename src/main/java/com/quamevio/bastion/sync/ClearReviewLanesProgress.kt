package com.quamevio.bastion.sync

/**
 * Clears the progress shown while the lanes are reviewed for cleanup.
 */
internal fun SyncViewModel.clearReviewLanesProgress() {
    // Null means no progress; every step writes this same shared state.
    _progress.value = null
}
