/*
 * Draws the settings row and, when it is tapped, a modal bottom sheet listing every entry of
 * Licenses.NOTICES. Tapping an entry opens an alert dialog with that entry's full text. Two pieces
 * of state drive this: showSheet lives in the row's scope, and openNotice is remembered inside the
 * sheet's content. Because of that, closing and reopening the sheet starts again with no dialog
 * open. The full text is read from the context's assets through Licenses.fullText during
 * composition and cached for each opened entry.
 */
package com.quamevio.bastion.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * The Licenses settings row: clicking it opens a modal bottom sheet listing the
 * app's open-source credits from [Licenses], each with its full licence text.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LicensesSettingsItem() {
    // remember keeps this across recompositions but not across configuration changes, so the sheet
    // starts closed again after, for example, a rotation.
    var showSheet by remember { mutableStateOf(false) }
    // The test tag lets UI tests find the row. clickable comes before padding, so the touch area
    // includes the vertical padding.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .testTag("settings_licenses")
                .clickable { showSheet = true }
                .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the width the icon leaves free, so long text wraps
        // instead of pushing the chevron out of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Licenses", style = MaterialTheme.typography.bodyLarge)
            Text(
                "License & open-source acknowledgements",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The icon is decorative, since the row's text already says what it opens, so it has no
        // content description.
        Icon(
            imageVector = Icons.Filled.ChevronRight,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    // The sheet is composed only while showSheet is true. Any dismissal, whether a swipe, a tap on
    // the scrim or back, sets it to false and removes the sheet together with its remembered
    // openNotice.
    if (showSheet) ModalBottomSheet(onDismissRequest = { showSheet = false }, content = {
        // The notice whose full text is shown in the dialog, if any.
        var openNotice by remember { mutableStateOf<Notice?>(null) }
        LazyColumn(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            // The heading is an ordinary list item, so it scrolls away with the entries.
            item {
                Text(
                    "Licenses",
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }
            // The rows are keyed by position, which holds because NOTICES never changes. The
            // clickable covers all three text lines, so a tap anywhere on an entry selects it for
            // the dialog.
            items(Licenses.NOTICES) { notice ->
                Column(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clickable { openNotice = notice }
                            .padding(vertical = 8.dp),
                ) {
                    // The strings are shown uncut, so long values, such as the list of libraries
                    // inside PDFium, wrap over several lines.
                    Text(notice.name, style = MaterialTheme.typography.bodyLarge)
                    Text(
                        notice.license,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        notice.copyright,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        openNotice?.let { notice ->
            val assets = LocalContext.current.assets
            // Keyed on notice, so the assets are read once each time a different entry opens, not
            // on every recomposition. The read is synchronous and runs on the composition thread,
            // which for the libraries entry means twenty files.
            val text = remember(notice) { Licenses.fullText(assets, notice) }
            // Both the dismiss request and Close set openNotice back to null, which removes only
            // the dialog and leaves the sheet open. The body scrolls with its own remembered
            // scroll state, because a long licence is taller than the dialog.
            AlertDialog(
                onDismissRequest = { openNotice = null },
                confirmButton = {
                    TextButton(onClick = { openNotice = null }) { Text("Close") }
                },
                title = { Text(notice.name) },
                text = {
                    Text(
                        text,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.verticalScroll(rememberScrollState()),
                    )
                },
            )
        }
    })
}
