/*
 * Shows a modal choice about linked data when something is deleted, reporting the result through
 * callbacks only. The caller supplies the title and sentence and decides when to show or hide the
 * dialog, since it keeps no visibility state. Keep and remove pass the matching
 * LinkedDelete.Choice to onChoice, while the cancel button and any dismissal both call onCancel.
 */
package com.quamevio.bastion.modules

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
fun LinkedDeleteDialog(
    title: String,
    sentence: String,
    onChoice: (LinkedDelete.Choice) -> Unit,
    onCancel: () -> Unit,
) {
    // Because onDismissRequest is onCancel, a back press or an outside tap acts exactly like the
    // cancel button and never counts as a choice.
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text(title) },
        text = {
            Column {
                // UI tests use these test tags to find the caller's sentence and each button.
                Text(
                    sentence,
                    modifier = Modifier.testTag("linked_delete_sentence"),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // This note is the same every time and is not built from any parameter.
                Text(
                    "Kept links work again if it comes back with a sync. " +
                        "Removing them asks each tool to take them off only what " +
                        "you can edit there; links in data you received from " +
                        "others stay.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
        },
        confirmButton = {
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Keying remember on onChoice gives the button the same click lambda across
                // recompositions. It is rebuilt only when a new onChoice arrives, so a click never
                // runs an old callback.
                val keep = remember(onChoice) { { onChoice(LinkedDelete.Choice.KEEP_LINKS) } }
                Button(
                    onClick = keep,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("linked_delete_keep"),
                ) { keepLinksLabel() }
                // Uses the same keying as keep, sending REMOVE_LINKS instead.
                val remove = remember(onChoice) { { onChoice(LinkedDelete.Choice.REMOVE_LINKS) } }
                OutlinedButton(
                    onClick = remove,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("linked_delete_remove"),
                ) { removeLinksLabel() }
                TextButton(
                    onClick = onCancel,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("linked_delete_cancel"),
                ) { cancelLabel() }
            }
        },
    )
}

@Composable
private fun keepLinksLabel() = Text(LinkedDelete.KEEP)

/**
 * The error color marks removal as the destructive option.
 */
@Composable
private fun removeLinksLabel() = Text(LinkedDelete.REMOVE, color = MaterialTheme.colorScheme.error)

@Composable
private fun cancelLabel() = Text(LinkedDelete.CANCEL)
