package com.quamevio.bastion.sync

/**
 * Clears the progress shown while team auto-share is being set.
 */
internal fun SyncViewModel.clearSetTeamAutoShareProgress() {
    // Null means no progress; every step writes this same shared state.
    _progress.value = null
}
