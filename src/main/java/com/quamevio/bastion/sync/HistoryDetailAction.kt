/*
 * Binds one history entry so that a click passes its id to the onHistoryDetail callback.
 */
package com.quamevio.bastion.sync

import com.quamevio.bastion.sync.model.SyncHistoryEntry

class HistoryDetailAction(
    private val onHistoryDetail: (String) -> Unit,
    private val entry: SyncHistoryEntry,
) : () -> Unit {

    override fun invoke() {
        onHistoryDetail(entry.id)
    }
}
