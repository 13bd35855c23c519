/*
 * Two composables connect sync state to the leave flow. One reads three NetworkGate flows and asks
 * SyncLeaveGuard.wouldStop whether leaving now matters. The other renders a three-choice dialog
 * driven by SyncLeaveGuard.pending. Every button and dismissal hands control back to
 * SyncLeaveGuard, which owns the pending state and so decides when the dialog disappears.
 */
package com.quamevio.bastion.sync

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
