/*
 * Acts as the cleanup of a Compose disposable effect. On dispose it stops the P2P session and
 * disarms the gate, but only under a screen-scoped gate policy.
 */
package com.quamevio.bastion.sync

import androidx.compose.runtime.DisposableEffectResult
import com.quamevio.bastion.core.network.NetworkGate
import com.quamevio.bastion.core.network.NetworkGatePolicy
import com.quamevio.bastion.sync.p2p.P2pSessionManager

/** Tears the P2P session down when the composition leaves the tree, in screen scope only. */
class WifiDirectDisposer(private val vm: P2pSessionManager) : DisposableEffectResult {
    override fun dispose() {
        // Only a screen-scoped gate is owned by this screen.
        if (NetworkGate.policy.scope == NetworkGatePolicy.Scope.SCREEN) {
            vm.stop()
            // fromGate maps this cause to SyncStop's LEFT_SYNC_SCREEN line.
            NetworkGate.disarm(NetworkGate.DisarmReason.LEFT_SYNC_SCREEN)
        }
    }
}
