/*
 * Collects the gate's armed flow. A false value while a sync job is active records the gate's last
 * disarm cause and then cancels the job.
 */
package com.quamevio.bastion.sync

import com.quamevio.bastion.core.network.NetworkGate
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cancels the running sync when the Network Gate disarms, recording the cause in
 * [SyncStop.reason].
 */
internal class GateDisarmWatcher(
    private val viewModel: SyncViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(armed: Boolean) {
        if (!armed && viewModel.syncJob?.isActive == true) {
            // The reason is set before cancel, so code handling the cancellation can already read
            // it.
            SyncStop.reason = SyncStop.fromGate(NetworkGate.lastDisarmReason)
            viewModel.syncJob?.cancel()
        }
    }
}
