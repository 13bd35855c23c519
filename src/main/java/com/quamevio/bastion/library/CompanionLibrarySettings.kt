/*
 * Builds two settings rows that share three pieces of remembered state: the chosen folder, a
 * status message and a scanning flag. The first row opens the system folder picker. It keeps read
 * access to the chosen tree, stores it through CompanionLibrary and updates the local folder. The
 * second row is enabled only while a folder is set and no scan is running. It runs
 * CompanionLibrary.rescan against the document DAO in a coroutine and shows the match counts as
 * its status.
 */
package com.quamevio.bastion.library

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.quamevio.bastion.database.BastionDatabase
import kotlinx.coroutines.launch

/**
 * Settings entries for pointing the app at a folder of `<md5>.md` companion
 * files and re-running the match against the library.
 */
@Composable
fun CompanionLibrarySettingsItems() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts from the stored setting. It enables the rescan row and picks both rows' labels, and
    // only the picker callback changes it afterwards.
    var dir by remember { mutableStateOf(CompanionLibrary.configuredDir(context)) }
    var status by remember { mutableStateOf<String?>(null) }
    // Disables the rescan row while a scan is in progress, so repeated taps cannot start
    // overlapping rescans.
    var scanning by remember { mutableStateOf(false) }

    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        if (uri != null) {
            // A persistable grant keeps read access to the tree across app restarts, so the stored
            // URI stays readable later.
            context.contentResolver.takePersistableUriPermission(
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
            CompanionLibrary.setConfiguredDir(context, uri)
            dir = uri
            // Clears the previous scan result so it is not shown against the new folder.
            status = null
        }
    }

    // Choose the folder of <md5>.md companion files.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { picker.launch(null) }
            .padding(vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Companion Library",
            style = MaterialTheme.typography.bodyLarge,
        )
        Text(
            text = dir?.lastPathSegment?.substringAfterLast(':')
                ?.takeIf { s -> !s.isBlank() }?.let { "Folder: $it" }
                ?: "Pick the folder of <md5>.md files that make PDFs searchable",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    // Re-run the match over the configured folder.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = dir != null && !scanning) {
                scanning = true
                status = "Scanning…"
                scope.launch {
                    val dao = BastionDatabase.getInstance(context).documentDao()
                    val r = CompanionLibrary.rescan(context, dao)
                    // For example, a rescan that reads 5 files and matches 3 documents shows
                    // "Matched 3 document(s) from 5 companion file(s)".
                    status = "Matched ${r.documentsMatched} document(s) from " +
                        "${r.companionFilesSeen} companion file(s)"
                    scanning = false
                }
            }
            .padding(vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Rescan Companion Library",
            style = MaterialTheme.typography.bodyLarge,
            color = if (dir != null) MaterialTheme.colorScheme.onSurface
                else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Once any status is set it replaces the hint and is drawn in the primary color.
        Text(
            text = status ?: if (dir != null) "Re-match companion files against the library"
                else "Configure the companion folder first",
            style = MaterialTheme.typography.bodySmall,
            color = if (status != null) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
