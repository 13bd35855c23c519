/*
 * Builds the content for one row of a lazy list of sync servers. The index selects a server
 * profile. The card's disabled flag and status line come from shared Compose state, which is read
 * while the row composes.
 */
package com.quamevio.bastion.sync

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.sync.model.SourceKind
import com.quamevio.bastion.sync.model.SyncProgress
import com.quamevio.bastion.sync.model.SyncServerProfile

class ServerItemContent(
    private val items: List<SyncServerProfile>,
    private val viewModel: SyncViewModel,
    private val activeProfile: OperationalProfile,
    private val onEditServer: (String) -> Unit,
    private val gateArmed: State<Boolean>,
    private val progress: State<SyncProgress?>,
    private val libraryTiers: State<Map<String, String?>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val server = items[index]
        ServerCard(
            server = server,
            syncDisabled = !gateArmed.value || progress.value != null,
            libraryStatusLine =
                if (server.sourceKind != SourceKind.LIBRARY || !libraryTiers.value.containsKey(server.id)) {
                    null
                } else {
                    libraryTiers.value[server.id]?.let { "Tier: $it" }
                        ?: "No library access yet — redeem a code at library.example"
                },
            onActivate = SyncNowAction(viewModel, activeProfile, server),
            onEdit = EditServerAction(onEditServer, server),
        )
    }
}
