/*
 * Adds a settings row that opens a bottom sheet showing how much space each kind of stored data
 * uses, and a tool that replaces on-device book copies with links to identical files in linked
 * folders. Tapping the row sets a flag that puts the sheet into composition. On open, the sheet
 * loads a StorageUsage.Usage snapshot, and it loads one again after a leftover cleanup or whenever
 * the convert state becomes Done. The convert section only renders StorageTools.state: each state
 * picks its controls, and the buttons move it on by calling StorageTools.startScan, startConvert
 * or reset. All sizes go through fmtBytes.
 */
package com.quamevio.bastion.library

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Storage usage breakdown + the "convert copies to links" tool.
 *
 * The breakdown is local to the sheet; the convert scan lives in the
 * process-scoped [StorageTools] holder, so it keeps running when the sheet
 * is dismissed.
 */
@Composable
fun StorageUsageSettingsItems() {
    // Dismissing sets this back to false, which drops the sheet from composition together with its
    // remembered usage and cleaning values, so every reopen measures again from scratch.
    var showSheet by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { showSheet = true }
            .padding(vertical = 10.dp),
    ) {
        Text("Storage usage", style = MaterialTheme.typography.bodyLarge)
        Text(
            "See what BASTION stores and where — and free space taken by copies of linked books.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    if (showSheet) {
        StorageUsageSheet(onDismiss = { showSheet = false })
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StorageUsageSheet(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // This scope is cancelled when the sheet leaves composition, so the leftover cleanup launched
    // from it is tied to the sheet, unlike the convert work held by StorageTools.
    val scope = rememberCoroutineScope()
    // Breakdown stays local to the sheet -- refreshed on open and after a
    // convert/cleanup runs.
    var usage by remember { mutableStateOf<StorageUsage.Usage?>(null) }
    // Disables the Clean up button while a cleanup coroutine is running, so a second tap cannot
    // launch another one alongside it.
    var cleaning by remember { mutableStateOf(false) }
    // The convert state is hoisted to process scope (see file header).
    val state by StorageTools.state.collectAsState()

    // Assigning to usage triggers recomposition; while it is still null the sheet shows the
    // measuring text.
    suspend fun refresh() { usage = StorageUsage.computeUsage(context) }

    // The Unit key runs this once each time the sheet enters composition.
    LaunchedEffect(Unit) { refresh() }
    // Refresh the breakdown whenever a convert reaches Done.
    LaunchedEffect(state) {
        // The effect restarts on every new state value, but only Done refreshes. If the sheet
        // opens while the state is already Done, this and the effect above both compute usage.
        if (state is StorageTools.ConvertState.Done) refresh()
    }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text("Storage usage", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
            // Copied into a local val because a delegated var cannot be smart-cast after the null
            // check.
            val u = usage
            if (u == null) {
                Text("Measuring…", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                UsageRow("Copied books (${u.copiedCount})", u.copiedBytes)
                u.copiedByRoot.forEach { b ->
                    Text(
                        "    ${b.label}: ${fmtBytes(b.bytes)} (${b.count})",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Linked books are shown as zero bytes because their files are read from the
                // source rather than stored on the device.
                UsageRow("Linked books (${u.linkedCount})", 0L, note = "kept on their source")
                // The hint appears only when at least one copy points at a missing file.
                if (u.missingCopyCount > 0) {
                    Text(
                        "${u.missingCopyCount} copied book(s) point at missing files — the Library's recovery tools can re-link or clean these.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                UsageRow("Database & search index", u.dbBytes)
                UsageRow("Offline maps", u.mapsBytes)
                UsageRow("Caches", u.cacheBytes, note = "clearable under Clear Cache")
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.SpaceBetween,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // weight(1f) gives the label column the remaining width, so the Clean up
                    // button stays at the right edge.
                    Column(Modifier.weight(1f)) {
                        UsageRow("Leftover temp files (${u.leftoverCount})", u.leftoverBytes)
                    }
                    if (u.leftoverBytes > 0) {
                        TextButton(
                            onClick = {
                                cleaning = true
                                scope.launch { StorageUsage.cleanLeftovers(context); refresh(); cleaning = false }
                            },
                            enabled = !cleaning,
                        ) { Text(if (cleaning) "Cleaning…" else "Clean up", color = MaterialTheme.colorScheme.primary) }
                    }
                }
            }

            HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp))

            Text("Convert copies to links", style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary)
            Text(
                "Books copied to this device that also exist in one of your linked folders can be converted to links — the on-device copy is removed and the book reads from the source instead. Categories, bookmarks and reading positions are kept.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Binding s smart-casts it to each subclass, so every branch can read that state's own
            // fields.
            when (val s = state) {
                is StorageTools.ConvertState.Idle -> {
                    OutlinedButton(
                        onClick = { StorageTools.startScan(context) },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Scan for convertible copies") }
                }
                is StorageTools.ConvertState.Scanning -> {
                    // The bar is indeterminate here; the progress counts appear only in the text
                    // below.
                    LinearProgressIndicator(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.primary)
                    Text(
                        "Scanning… checked ${s.checked}/${s.total} copied book(s). This hashes source files, so a big library takes a while — you can leave this screen; it keeps running.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                is StorageTools.ConvertState.Scanned -> {
                    if (s.matches.isEmpty()) {
                        Text(
                            "No convertible copies found" + if (s.unmatchedCopies > 0)
                                " — ${s.unmatchedCopies} copied book(s) have no byte-identical file in a linked folder." else ".",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        TextButton(onClick = { StorageTools.reset() }) { Text("Scan again") }
                    } else {
                        // The plural text depends on the count: 1 gives "1 other copy has", 3
                        // gives "3 other copies have".
                        Text(
                            "${s.matches.size} book(s) can be converted — frees ${fmtBytes(s.bytes)}." +
                                if (s.unmatchedCopies > 0) " (${s.unmatchedCopies} other cop${if (s.unmatchedCopies == 1) "y has" else "ies have"} no linked match and stay put.)" else "",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // Only the context is passed; startConvert works from whatever
                        // StorageTools holds, not from matches supplied by the sheet.
                        Button(
                            onClick = { StorageTools.startConvert(context) },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
                        ) { Text("Convert ${s.matches.size} — free ${fmtBytes(s.bytes)}") }
                        TextButton(onClick = { StorageTools.reset() }) { Text("Cancel") }
                    }
                }
                is StorageTools.ConvertState.Converting -> {
                    // The zero check avoids dividing 0 by 0, which would give NaN; done 3 of total
                    // 12 gives 0.25.
                    LinearProgressIndicator(
                        progress = { if (s.total == 0) 0f else s.done.toFloat() / s.total },
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.primary,
                    )
                    Text("Converting ${s.done}/${s.total}…", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                is StorageTools.ConvertState.Done -> {
                    // Only the error count and the first error's text are shown; any later errors
                    // are not displayed.
                    Text(
                        "✓ Converted ${s.converted} book(s) — freed ${fmtBytes(s.freedBytes)}." +
                            if (s.errors.isNotEmpty()) " ${s.errors.size} problem(s); first: ${s.errors.first()}" else "",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.primary,
                    )
                    // Each closing button (Scan again, Cancel, Done, OK) calls reset rather than
                    // changing the sheet's own state.
                    TextButton(onClick = { StorageTools.reset() }) { Text("Done") }
                }
                is StorageTools.ConvertState.Failed -> {
                    Text("Scan/convert failed: ${s.message}", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.error)
                    TextButton(onClick = { StorageTools.reset() }) { Text("OK") }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Puts the label at the left and the formatted size at the right, with the optional note added
 * after a dash.
 */
@Composable
private fun UsageRow(label: String, bytes: Long, note: String? = null) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, style = MaterialTheme.typography.bodyMedium)
        Text(
            fmtBytes(bytes) + (note?.let { " — $it" } ?: ""),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Below 1024 bytes the raw count is shown; otherwise the value is divided by 1024 step by step.
 * 1536 gives "1.5 KB", 5,000,000 gives about 4.77 MB and shows as "4.8 MB", and 20,000,000 gives
 * "19 MB".
 */
private fun fmtBytes(b: Long): String {
    if (b < 1024) return "$b B"
    val units = listOf("KB", "MB", "GB", "TB")
    var v = b / 1024.0
    var i = 0
    // Stops at TB, so larger values keep growing in TB instead of indexing past the end of the
    // list.
    while (v >= 1024 && i < units.lastIndex) { v /= 1024; i++ }
    // Values of 10 or more drop the decimal. String.format uses the default locale, so the decimal
    // separator may be a comma.
    return if (v >= 10) "%.0f %s".format(v, units[i]) else "%.1f %s".format(v, units[i])
}
