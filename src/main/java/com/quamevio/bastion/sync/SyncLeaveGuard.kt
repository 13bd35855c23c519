/*
 * Holds at most one deferred navigation action in pending. leave either runs that action at once
 * or parks it, and the UI resolves a parked action through stay, stopAndLeave or keepSyncingInApp.
 * Each resolver clears pending before acting, so the prompt closes and a repeated tap finds
 * nothing to run.
 */
package com.quamevio.bastion.sync

import android.content.Context

import com.quamevio.bastion.core.network.NetworkGate
import com.quamevio.bastion.core.network.NetworkGatePolicy

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Decides whether leaving the in-app Send/Receive screen would stop a running
 * sync, and asks the user first when it would.
 *
 * Only a Scope.SCREEN gate stops syncing on leaving. With Scope.APP, an idle
 * sync or a disarmed gate, leaving just navigates without a prompt. The test
 * reads live state at the moment of leaving.
 */
object SyncLeaveGuard {
    /** The exit the user is being asked about; non-null = prompt is showing. */
    private val _pending = MutableStateFlow<(() -> Unit)?>(null)
    /**
     * The UI observes this flow; a non-null value means the prompt is showing.
     */
    val pending: StateFlow<(() -> Unit)?> = _pending.asStateFlow()

    /** True only when leaving now would STOP a live, armed screen-scoped transfer. */
    fun wouldStop(
        syncing: Boolean = NetworkGate.syncing.value,
        armed: Boolean = NetworkGate.armed.value,
        policy: NetworkGatePolicy = NetworkGate.policy,
    ): Boolean = syncing && armed && policy.scope == NetworkGatePolicy.Scope.SCREEN

    /** Leave now unless that would kill a sync — then ask first. */
    fun leave(go: () -> Unit) {
        // With syncing and armed both true but scope APP, wouldStop is false and go runs at once;
        // a second parked leave replaces the first.
        if (wouldStop()) _pending.value = go else go()
    }

    fun stay() { _pending.value = null }

    /**
     * Touches no gate state: it only closes the prompt and runs the parked exit.
     */
    fun stopAndLeave() { val go = _pending.value ?: return; _pending.value = null; go() }

    /**
     * The user's "keep syncing" choice: leave WITHOUT stopping the transfer,
     * and save the policy with scope APP so syncing keeps running app-wide
     * from here on.
     */
    fun keepSyncingInApp(context: Context) {
        val go = _pending.value ?: return
        _pending.value = null
        val prefs = context.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)
        // The APP-scoped policy is saved to prefs and installed on NetworkGate before go runs, so
        // the navigation happens under the new scope.
        val updated = NetworkGate.policy.copy(scope = NetworkGatePolicy.Scope.APP)
        NetworkGatePolicy.save(prefs, updated)
        NetworkGate.setPolicy(updated)
        go()
    }
}
