/*
 * Mirrors sync progress into the gate's syncing flag on each emitted value. Non-null progress sets
 * it true and null sets it false.
 */
package com.quamevio.bastion.sync

import com.quamevio.bastion.core.network.NetworkGate
import com.quamevio.bastion.sync.model.SyncProgress
import kotlinx.coroutines.flow.FlowCollector

/**
 * Keeps [NetworkGate.syncing] in step with whether a sync is in progress.
 */
internal object SyncingFlagCollector : FlowCollector<SyncProgress?> {
    override suspend fun emit(progress: SyncProgress?) {
        NetworkGate.setSyncing(progress != null)
    }
}
