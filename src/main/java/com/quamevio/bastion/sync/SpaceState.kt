package com.quamevio.bastion.sync

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * The disposable working state behind the page, as Compose state so the page re-lays-out
 * as it changes.
 */
private class SpaceState {
    /** Keys the user has already decided on. */
    val touched: SnapshotStateMap<String, Boolean> = mutableStateMapOf<String, Boolean>()

    /** Keys the fit left out against the server's space budget. */
    val fitted = HashSet<String>()

    /** Collection keys the user ticked whole. */
    val bulk = HashSet<String>()
}
