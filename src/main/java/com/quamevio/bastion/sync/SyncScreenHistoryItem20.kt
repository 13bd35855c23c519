package com.quamevio.bastion.sync

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.quamevio.bastion.sync.model.SyncHistoryEntry
import com.quamevio.bastion.sync.model.SyncServerProfile

/**
 * Draws one sync history row, labelled with its server profile name.
 */
class SyncScreenHistoryItem20(
    private val items: List<SyncHistoryEntry>,
    private val onHistoryDetail: (String) -> Unit,
    private val servers: State<List<SyncServerProfile>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or this lookup throws.
        val entry = items[index]
        // Fall back to the raw server id when the profile is gone or has no name.
        val name = servers.value.firstOrNull { it.id == entry.serverId }?.name ?: entry.serverId
        // The click action carries this row's entry, so each row opens its own detail.
        HistoryRow(entry, name, HistoryDetailAction(onHistoryDetail, entry))
    }
}
