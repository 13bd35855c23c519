/*
 * Cancels the model's sync job, if one exists, whenever false is emitted.
 */
package com.quamevio.bastion.sync

import kotlinx.coroutines.flow.FlowCollector

class SyncJobCanceller(private val model: SyncViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) model.syncJob?.cancel()
    }
}
