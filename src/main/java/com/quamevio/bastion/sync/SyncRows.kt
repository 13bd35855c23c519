package com.quamevio.bastion.sync

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quamevio.bastion.core.tutorial.tutorialTarget
import com.quamevio.bastion.sync.model.SourceKind
import com.quamevio.bastion.sync.model.SyncHistoryEntry
import com.quamevio.bastion.sync.model.SyncOutcome
import com.quamevio.bastion.sync.model.SyncServerProfile
import java.text.DateFormat
import java.util.Date

/** One server profile on the Sync tab: where it is, and Edit / Sync Now. */
@Composable
fun ServerCard(
    server: SyncServerProfile,
    syncDisabled: Boolean,
    libraryStatusLine: String?,
    onActivate: () -> Unit,
    onEdit: () -> Unit,
) {
    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp).testTag("server_${server.id}")) {
        Column(Modifier.padding(12.dp)) {
            Text(
                server.name + if (server.isDefault) "  · default" else "",
                style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold,
            )
            Text(
                if (server.sourceKind == SourceKind.LIBRARY) "Library · ${server.host}"
                else "${server.transport.displayName} · ${server.host}:${server.port}${server.remotePath}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            libraryStatusLine?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
            }
            Row(
                Modifier.fillMaxWidth().padding(top = 4.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = onEdit) { Text("Edit") }
                Button(
                    onClick = onActivate,
                    enabled = !syncDisabled,
                    modifier = Modifier.tutorialTarget("sync_now"),
                    content = lambdaNeg2079139582,
                )
            }
        }
    }
}

/** One past sync: when, with which server, how it went and what moved. */
@Composable
fun HistoryRow(entry: SyncHistoryEntry, serverName: String, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp)
            .testTag("history_${entry.id}"),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(entry.label ?: "Sync", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
            Text(serverName, style = MaterialTheme.typography.bodyMedium)
            Text(outcomeWord(entry.outcome), style = MaterialTheme.typography.bodyMedium, color = outcomeColor(entry.outcome))
        }
        Text(
            "${whenText(entry.timestamp)} · ${counts(entry)}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

internal fun whenText(ms: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(ms))

internal fun counts(e: SyncHistoryEntry): String =
    "${e.filesDownloaded} down, ${e.filesUploaded} up" + if (e.skipped > 0) ", ${e.skipped} unchanged" else ""

internal fun outcomeWord(o: SyncOutcome): String = when (o) {
    SyncOutcome.SUCCESS -> "Done"
    SyncOutcome.PARTIAL -> "Partly done"
    SyncOutcome.FAILED -> "Failed"
}

@Composable
internal fun outcomeColor(o: SyncOutcome) =
    if (o == SyncOutcome.FAILED) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
