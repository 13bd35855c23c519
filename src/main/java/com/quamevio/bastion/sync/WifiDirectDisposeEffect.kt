package com.quamevio.bastion.sync

import androidx.compose.runtime.DisposableEffectResult

import com.quamevio.bastion.core.network.NetworkGate
import com.quamevio.bastion.core.network.NetworkGatePolicy
import com.quamevio.bastion.sync.p2p.P2pSessionManager

/**
 * When the screen leaves and the network gate policy is screen-scoped,
 * stops the Wi-Fi Direct session and disarms the gate. The policy is read
 * at dispose time.
 */
class WifiDirectDisposeEffect(
    private val manager: P2pSessionManager
) : DisposableEffectResult {
    override fun dispose() {
        // For any other scope the session keeps running and the gate stays armed after the screen
        // leaves.
        if (NetworkGate.policy.scope == NetworkGatePolicy.Scope.SCREEN) {
            manager.stop()
            NetworkGate.disarm()
        }
    }
}
