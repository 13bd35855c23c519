/*
 * Cleanup for a DisposableEffect that disarms the NetworkGate with the LEFT_SYNC_SCREEN reason.
 */
package com.quamevio.bastion.sync

import androidx.compose.runtime.DisposableEffectResult
import com.quamevio.bastion.core.network.NetworkGate
import com.quamevio.bastion.core.network.NetworkGatePolicy

class NetworkGateDisposable : DisposableEffectResult {

    override fun dispose() {
        // Disarming happens only under the SCREEN policy scope; under any other scope, dispose
        // does nothing.
        if (NetworkGate.policy.scope == NetworkGatePolicy.Scope.SCREEN) {
            NetworkGate.disarm(NetworkGate.DisarmReason.LEFT_SYNC_SCREEN)
        }
    }
}
