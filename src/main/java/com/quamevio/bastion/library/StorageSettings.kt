/*
 * Renders the storage settings and keeps the on-screen choices in step with the preferences held
 * by StorageLocation. Each state value is read from the preferences once, and every tap updates
 * both the local state and the stored value, so the screen shows the new choice right away.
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Storage settings items: the default import mode and the relocatable storage location.
 */
@Composable
fun StorageSettingsItems() {
    val context = LocalContext.current
    // Remembered state is read from the preferences only on first composition; after that, only
    // the taps below change it.
    var linkDefault by remember { mutableStateOf(StorageLocation.isLinkDefault(context)) }
    var currentRoot by remember { mutableStateOf(StorageLocation.currentRootPath(context)) }
    // The volume list is read once, so a volume mounted while this screen is showing does not
    // appear until it is composed again.
    val roots = remember { StorageLocation.availableRoots(context) }

    // --- Default import mode: a two-option toggle. ---
    Column(
        Modifier
            .fillMaxWidth()
            .clickable {
                // The flag is flipped before it is saved, so the saved value is the new one:
                // tapping while set to COPY stores "LINK".
                linkDefault = !linkDefault
                StorageLocation.setLinkDefault(context, linkDefault)
            }
            .padding(vertical = 10.dp),
    ) {
        Text("Default import mode", style = MaterialTheme.typography.bodyLarge)
        Text(
            if (linkDefault) "Link in place (keep on source — tap to change)"
            else "Copy to device (durable — tap to change)",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    // --- Storage location ---
    Text(
        "Storage location",
        style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier.padding(top = 8.dp, bottom = 2.dp),
    )
    // The selected row is the one whose path equals the current root exactly. With no root stored,
    // currentRootPath gives the internal-storage path, so "Internal storage" is marked.
    roots.forEach { root ->
        val selected = root.path == currentRoot
        Column(
            Modifier
                .fillMaxWidth()
                .clickable {
                    // Picking internal storage saves its path rather than null; contentRoot then
                    // returns that folder because it exists.
                    StorageLocation.setContentRoot(context, root.path)
                    currentRoot = root.path
                }
                .padding(vertical = 8.dp),
        ) {
            Text(
                text = (if (selected) "●  " else "○  ") + root.label,
                style = MaterialTheme.typography.bodyLarge,
                color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            )
            Text(
                text = root.path,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
