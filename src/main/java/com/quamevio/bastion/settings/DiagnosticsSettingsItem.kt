/*
 * Settings UI for the on-device sync log: one composable reads the log size from Diagnostics,
 * labels it with DiagnosticsShare.sizeLabel, and offers share and clear actions. One integer state
 * acts only as the key under which the size is remembered. Every path that may change the log (a
 * lifecycle resume, a share attempt, a confirmed clear) bumps it, so the next composition reads
 * the size again. Clearing takes two steps: the Clear button only raises a flag that opens a
 * dialog, and only that dialog's confirm button calls Diagnostics.clear.
 */
package com.quamevio.bastion.settings

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.quamevio.bastion.core.diagnostics.Diagnostics

/**
 * The diagnostics block in the settings list. It shows how much the on-device sync log holds, shares
 * it through [onShare], and clears it behind a confirm dialog. The size is re-read on every resume and
 * after each share or clear, so lines a sync writes while the screen is up show in the number.
 */
@Composable
fun DiagnosticsSettingsItem(
        onShare: (Context) -> Boolean = { context -> DiagnosticsShare.share(context) },
) {
    val context = LocalContext.current
    // The value itself is never shown; each increment changes the remember key below, which forces
    // Diagnostics.sizeBytes to run again.
    val resumeCount = remember { mutableIntStateOf(0) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle, so a new lifecycle owner gets a new observer. onDispose removes the
    // observer, which keeps it registered only while this item is in composition.
    DisposableEffect(lifecycle) {
        val observer =
                LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_RESUME) resumeCount.intValue++
                }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // The read happens during composition, but only when the counter changes. For example, after a
    // share the counter goes from 3 to 4 and the size is read again, while recompositions caused
    // by opening the dialog reuse the cached value.
    val sizeBytes = remember(resumeCount.intValue) { Diagnostics.sizeBytes() }
    var confirmClear by remember { mutableStateOf(false) }
    // True when the last share attempt failed.
    var shareFailed by remember { mutableStateOf(false) }

    Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 6.dp),
    ) {
        Text(text = "Sync diagnostics", style = MaterialTheme.typography.bodyLarge)
        Text(
                text = "A record of sync steps on this device \u2014 times, sizes and the server's answers \u2014 to send when a sync goes wrong. It never holds file contents or passwords.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
        )
        Text(
                text = DiagnosticsShare.sizeLabel(sizeBytes),
                modifier = Modifier.testTag("settings_diagnostics_size"),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodySmall,
        )
        // The message stays until a later share attempt succeeds; a resume does not reset it.
        if (shareFailed) {
            Text(
                    text = "Could not share the log.",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
            )
        }
        // Both buttons are disabled while the size is 0, so an empty log can be neither shared nor
        // cleared.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // onShare returns true on success, so shareFailed is set by a false result and cleared
            // by a true one. The counter is bumped whatever the result, so the size is re-read.
            TextButton(
                    onClick = {
                        shareFailed = !onShare(context)
                        resumeCount.intValue++
                    },
                    modifier = Modifier.testTag("settings_diagnostics_share"),
                    enabled = sizeBytes > 0,
            ) { Text("Share log") }
            TextButton(
                    onClick = { confirmClear = true },
                    modifier = Modifier.testTag("settings_diagnostics_clear"),
                    enabled = sizeBytes > 0,
            ) { Text("Clear") }
        }
    }

    if (confirmClear) {
        // Dismissing the dialog and pressing Cancel both only drop the flag, leaving the log and
        // the counter untouched. Confirm clears the log first, then bumps the counter so the label
        // and button states follow the new size.
        AlertDialog(
                onDismissRequest = { confirmClear = false },
                confirmButton = {
                    TextButton(
                            onClick = {
                                Diagnostics.clear()
                                confirmClear = false
                                resumeCount.intValue++
                            },
                            modifier = Modifier.testTag("settings_diagnostics_clear_confirm"),
                    ) { Text("Clear") }
                },
                dismissButton = {
                    TextButton(onClick = { confirmClear = false }) {
                        Text("Cancel")
                    }
                },
                title = { Text("Clear diagnostics?") },
                text = { Text("This deletes the sync log on this device.") },
        )
    }
}
