package com.quamevio.bastion.sync

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * The disposable working state behind the page, as Compose state so the page re-lays-out
 * as it changes.
 */
internal class SpaceState {
    /** Keys the user has already decided on. */
    val touched: SnapshotStateMap<String, Boolean> = mutableStateMapOf<String, Boolean>()

    /** Keys the fit left out against the server's space budget. */
    val fitted = HashSet<String>()

    /** Collection keys the user ticked whole. */
    val bulk = HashSet<String>()

    /**
     * Marks every id whose switch the user changed between [before] and [now] as touched, unless
     * it only moved back to where fitting or bulk put it.
     */
    fun settle(before: Map<String, Boolean>, now: Map<String, Boolean>) {
        // Walks the keys of both maps, so an id dropped from the new map is compared as null and
        // still counts as a change.
        (now.keys + before.keys).forEach { id ->
            val value = now[id]
            if (value != before[id] && (id !in fitted || value != false) && (id !in bulk || value != true)) {
                touched[id] = true
                // Once the user flips an id, bulk no longer owns it.
                bulk.remove(id)
            }
        }
    }
}
