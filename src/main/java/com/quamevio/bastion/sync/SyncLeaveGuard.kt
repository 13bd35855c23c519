/*
 * Holds at most one deferred navigation action in pending. leave either runs that action at once
 * or parks it, and the UI resolves a parked action through stay, stopAndLeave or keepSyncingInApp.
 * Each resolver clears pending before acting, so the prompt closes and a repeated tap finds
 * nothing to run.
 */
package com.quamevio.bastion.sync

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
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

/*
 * Two composables connect sync state to the leave flow. One reads three NetworkGate flows and asks
 * SyncLeaveGuard.wouldStop whether leaving now matters. The other renders a three-choice dialog
 * driven by SyncLeaveGuard.pending. Every button and dismissal hands control back to
 * SyncLeaveGuard, which owns the pending state and so decides when the dialog disappears.
 */

/**
 * Whether leaving the sync screen now would stop a scheduled transfer,
 * derived from the live gate state.
 */
@Composable
fun syncLeaveWouldStop(): Boolean {
    // Collecting all three flows makes the caller recompose whenever any of them changes, so the
    // returned flag stays current.
    val syncing by NetworkGate.syncing.collectAsState()
    val armed by NetworkGate.armed.collectAsState()
    val policy by NetworkGate.policyFlow.collectAsState()
    return SyncLeaveGuard.wouldStop(syncing, armed, policy)
}

/**
 * Leave prompt: keep syncing in app / stop and leave / stay.
 * Shown only while a leave action is pending.
 */
@Composable
fun SyncLeaveDialog() {
    val pending by SyncLeaveGuard.pending.collectAsState()
    // A null pending action means no leave is in progress; returning early emits nothing, so the
    // dialog vanishes once the guard clears it.
    if (pending == null) return
    // Read here in composable scope, because the click lambda below cannot read CompositionLocals
    // itself.
    val context = LocalContext.current
    // Dismissing by back press or outside tap counts as Stay, the same as the explicit button.
    AlertDialog(
        onDismissRequest = { SyncLeaveGuard.stay() },
        confirmButton = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(0.dp),
                horizontalAlignment = Alignment.End,
            ) {
                TextButton(
                    onClick = { SyncLeaveGuard.keepSyncingInApp(context) },
                    modifier = Modifier.testTag("sync_leave_keep"),
                ) { Text("Keep syncing in app") }
                TextButton(
                    onClick = { SyncLeaveGuard.stopAndLeave() },
                    modifier = Modifier.testTag("sync_leave_stop"),
                ) { Text("Stop and leave") }
                TextButton(
                    onClick = { SyncLeaveGuard.stay() },
                    modifier = Modifier.testTag("sync_leave_stay"),
                ) { Text("Stay") }
            }
        },
        modifier = Modifier.testTag("sync_leave_dialog"),
        title = { Text("Leave sync?") },
        text = { Text("Leaving will stop the scheduled transfer.") },
    )
}
