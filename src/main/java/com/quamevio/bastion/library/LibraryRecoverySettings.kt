/*
 * Runs a library recovery scan from a settings row and shows its progress and outcome as text. A
 * tap sets the running flag, launches the reconciler's recover call in the composition's coroutine
 * scope, and clears the flag after the summary is written, so the row cannot start a second scan
 * meanwhile.
 */
package com.quamevio.bastion.library

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.quamevio.bastion.database.BastionDatabase
import kotlinx.coroutines.launch

/**
 * "Scan for recovered books" settings item for [LibraryReconciler.recover].
 *
 * Builds its own [LibraryReconciler] directly from [BastionDatabase] and shows scan progress
 * and the resulting summary below the title; the item is disabled while a scan is running.
 */
@Composable
fun LibraryRecoverySettingsItem() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on nothing, so one reconciler is built on first composition and reused across
    // recompositions.
    val reconciler = remember {
        val db = BastionDatabase.getInstance(context)
        LibraryReconciler(context, db.documentDao(), db.categoryDao())
    }

    var running by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<String?>(null) }

    // Keyed on scope and reconciler, so the same click lambda survives recompositions; its writes
    // to running and status go through state delegates and recompose the row.
    val onClick = remember<() -> Unit>(scope, reconciler) {
        {
            running = true
            status = "Scanning…"
            scope.launch {
                // The progress callback overwrites status with counts, for example "Re-adding 3 of
                // 10…".
                val summary = reconciler.recover { current, total ->
                    status = "Re-adding $current of $total…"
                }
                status = when {
                    // Both counts at zero yield the not-found text; recovered 2 with
                    // duplicatesCollapsed 1 builds "Re-added 2, removed 1 duplicate copy".
                    summary.recovered == 0 && summary.duplicatesCollapsed == 0 ->
                        "No recoverable books found"
                    else -> buildString {
                        append("Re-added ${summary.recovered}")
                        if (summary.duplicatesCollapsed > 0) {
                            append(", removed ${summary.duplicatesCollapsed} duplicate copy")
                        }
                    }
                }
                running = false
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !running, onClick = onClick)
            .padding(vertical = 10.dp),
    ) {
        Text("Scan for Recovered Books", style = MaterialTheme.typography.bodyLarge)
        Text(
            text = status ?: "Re-add copied books left on this device by a previous install",
            color = if (status != null) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
