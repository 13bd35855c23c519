package com.quamevio.bastion.sync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quamevio.bastion.sync.model.SyncHistoryEntry

/** One sync run in full: its counts, its problems and waiting notes, and each file's line. */
@Composable
fun SyncHistoryDetailScreen(entry: SyncHistoryEntry?, serverName: String) {
    if (entry == null) {
        Text("This sync is no longer in the history.", Modifier.padding(16.dp))
        return
    }
    val (problems, pending) = PendingNote.split(entry.errorMessage)
    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        item {
            Text(entry.label ?: "Sync", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 16.dp))
            Text("$serverName · ${entry.transport.displayName} · ${whenText(entry.timestamp)}", style = MaterialTheme.typography.bodySmall)
            Text(
                "${outcomeWord(entry.outcome)} in ${entry.durationMs / 1000} s · ${counts(entry)} · ${entry.bytesTransferred} bytes",
                color = outcomeColor(entry.outcome),
            )
        }
        SyncNote.notes(entry.errorMessage).forEach { note -> item { Text(note) } }
        if (problems.isNotEmpty()) {
            item { SectionLabel("PROBLEMS") }
            items(problems) { Text(it, color = MaterialTheme.colorScheme.error) }
        }
        if (pending.isNotEmpty()) {
            item { SectionLabel("WAITING ON THE SERVER") }
            items(pending) { Text(PendingNote.render(it, ::whenText)) }
        }
        item { SectionLabel("ITEMS") }
        if (entry.items.isEmpty()) item { Text("No files moved.", style = MaterialTheme.typography.bodySmall) }
        items(entry.items) { item ->
            Text("${item.action.label} · ${item.kind} · ${item.title}" + (item.where?.let { " · $it" } ?: ""))
        }
    }
}
