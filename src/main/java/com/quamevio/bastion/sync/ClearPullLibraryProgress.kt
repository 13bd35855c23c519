package com.quamevio.bastion.sync

/**
 * Clears the progress shown while the library pull runs.
 */
internal fun SyncViewModel.clearPullLibraryProgress() {
    // Null means no progress; every step writes this same shared state.
    _progress.value = null
}
