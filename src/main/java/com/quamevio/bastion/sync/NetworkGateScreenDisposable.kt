package com.quamevio.bastion.sync

import androidx.compose.runtime.DisposableEffectResult
import com.quamevio.bastion.core.network.NetworkGate
import com.quamevio.bastion.core.network.NetworkGatePolicy

/**
 * Reads the gate policy at dispose time; non-SCREEN scopes stay armed afterwards.
 */
private class NetworkGateScreenDisposable : DisposableEffectResult {
    override fun dispose() {
        // A screen-scoped gate is disarmed when the screen leaves composition.
        if (NetworkGate.policy.scope == NetworkGatePolicy.Scope.SCREEN) {
            NetworkGate.disarm()
        }
    }
}
