/*
 * Binds the active profile and one server so that a click starts an immediate sync through
 * SyncViewModel.syncNow with both of them.
 */
package com.quamevio.bastion.sync

import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.sync.model.SyncServerProfile

class SyncNowAction(
    private val viewModel: SyncViewModel,
    private val activeProfile: OperationalProfile,
    private val server: SyncServerProfile,
) : () -> Unit {

    override fun invoke() {
        viewModel.syncNow(activeProfile, server)
    }
}
