/*
 * Shows a settings row with the app version and, when the row is tapped or long-pressed, a dialog
 * of release notes. VersionAboutItem owns a showLog flag that opens ChangelogDialog, and the
 * dialog's onDismiss callback clears it. The dialog shows the first list entry expanded and folds
 * the rest behind a toggle, keeping each older release's open state keyed by its version string.
 * FoldLine and Changes hold no state, so every open or closed state lives in ChangelogDialog.
 */
package com.quamevio.bastion.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quamevio.bastion.BuildConfig
import com.quamevio.bastion.modules.testTagsReadableInDebug

// Tapping or long-pressing the version row opens the "what's new in each version" list.
@Composable
fun VersionAboutItem() {
  // Held with remember, so the flag survives recomposition but starts false again whenever this
  // item re-enters composition.
  var showLog by remember { mutableStateOf(false) }
  // Both handlers set the same flag, so a long press acts like a tap.
  Column(
      modifier = Modifier
          .fillMaxWidth()
          .testTag("settings_version")
          .combinedClickable(onClick = { showLog = true }, onLongClick = { showLog = true })
          .padding(vertical = 10.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
  ) {
    Text("Version", style = MaterialTheme.typography.bodyLarge)
    Text(
        "${BuildConfig.VERSION_NAME} \u00b7 tap for what's changed",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }
  // Dismissing through OK or a tap outside sets the flag false, which drops the dialog from
  // composition.
  if (showLog) ChangelogDialog(onDismiss = { showLog = false })
}

// The newest version is open at first glance; everything older sits under one "Earlier
// versions" fold, and each of those can be opened on its own, several at a time.
@Composable
fun ChangelogDialog(
    onDismiss: () -> Unit,
    entries: List<ReleaseNote> = ReleaseNotes.entries,
) {
  // Both fold states reset to closed each time the dialog is reopened, because they are remembered
  // inside it.
  var showEarlier by remember { mutableStateOf(false) }
  // Holds the version strings of the older releases that are expanded, so several can be open at
  // once.
  var open by remember { mutableStateOf(setOf<String>()) }

  AlertDialog(
      onDismissRequest = onDismiss,
      confirmButton = { TextButton(onClick = onDismiss) { Text("OK") } },
      title = { Text("What's new") },
      modifier = Modifier.testTagsReadableInDebug().testTag("changelog"),
      text = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
          // With an empty list, firstOrNull gives no headline instead of throwing; list order
          // alone decides which entry counts as newest.
          val newest = entries.firstOrNull()
          if (newest != null) {
            Text(
                "v${newest.version} \u2014 ${newest.summary}",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.testTag("changelog_latest"),
            )
            Changes(newest)
          }

          // With a single entry, earlier is empty and the spacer, divider and fold are all
          // skipped; five entries give "Earlier versions (4)".
          val earlier = entries.drop(1)
          if (earlier.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            HorizontalDivider()
            FoldLine(
                text = "Earlier versions (${earlier.size})",
                open = showEarlier,
                tag = "changelog_earlier",
                bold = true,
            ) { showEarlier = !showEarlier }
            // Closing the outer fold hides the rows but keeps the open set, so reopening it
            // restores the versions that were expanded.
            if (showEarlier) {
              earlier.forEach { note ->
                val isOpen = note.version in open
                // The lambda replaces the set with one version added or removed; notes sharing a
                // version string therefore open and close together and share a test tag.
                FoldLine(
                    text = "v${note.version} \u2014 ${note.summary}",
                    open = isOpen,
                    tag = "changelog_version_${note.version}",
                ) { open = if (isOpen) open - note.version else open + note.version }
                if (isOpen) Changes(note)
              }
            }
          }
        }
      },
  )
}

// A collapsible line: a clickable row with a chevron showing whether it is open.
@Composable
private fun FoldLine(
    text: String,
    open: Boolean,
    tag: String,
    bold: Boolean = false,
    onClick: () -> Unit,
) {
  // clickable comes before padding, so the padded area also responds to taps.
  Row(
      modifier = Modifier
          .fillMaxWidth()
          .clickable(onClick = onClick)
          .padding(vertical = 8.dp)
          .testTag(tag),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
  ) {
    // Weight 1f gives the text the leftover width, keeping the chevron at the row's end.
    Text(
        text,
        style = MaterialTheme.typography.titleSmall,
        fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.weight(1f),
    )
    Icon(
        imageVector = if (open) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
        contentDescription = if (open) "Close" else "Open",
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }
}

// Bullet list of one release's changes.
@Composable
private fun Changes(note: ReleaseNote) {
  // Each change gets the same tag, so tests can count bullets by tag; an empty changes list draws
  // none.
  note.changes.forEach { change ->
    Text(
        "\u2022 $change",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier
            .padding(start = 8.dp, top = 2.dp)
            .testTag("changelog_change"),
    )
  }
  // Emitted even with no changes, this gap separates the release from the next row.
  Spacer(Modifier.height(8.dp))
}
