package com.quamevio.bastion.library

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.quamevio.bastion.database.HighlightEntity
import com.quamevio.bastion.modules.testTagsReadableInDebug

/**
 * Dialog over one highlight: shows what it covers and where it sits, lets the user name it,
 * remove it, or, when [onViewPicture] is given, open its picture.
 */
@Composable
fun HighlightSheet(
    row: HighlightEntity,
    where: String,
    onName: (String) -> Unit,
    onRemove: () -> Unit,
    onDismiss: () -> Unit,
    // Null when there is no picture to show.
    onViewPicture: (() -> Unit)? = null,
) {
    // Keyed on the highlight so a different highlight starts from its own note.
    val draft = remember(row.id) { mutableStateOf(row.note) }
    // Save is offered only when the trimmed draft differs from the stored note.
    val changed = draft.value.trim() != row.note.trim()

    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTagsReadableInDebug().testTag("reader_highlight"),
        title = { Text("Mark") },
        text = {
            Column {
                // Long highlights are cut at eight lines, so the full text is not always visible
                // here.
                Text(
                    text = HighlightWhere.what(row),
                    modifier = Modifier.testTag("reader_highlight_what"),
                    maxLines = 8,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // An empty location is left out rather than shown as a blank line.
                if (where.isNotEmpty()) {
                    Text(
                        where,
                        modifier = Modifier.padding(top = 8.dp).testTag("reader_highlight_where"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // Pasted text is cut to its first 200 characters too. Surrounding spaces count
                // toward the cap, since trimming happens only on save.
                OutlinedTextField(
                    value = draft.value,
                    // Names are capped at 200 characters.
                    onValueChange = { draft.value = it.take(200) },
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp).testTag("reader_highlight_name"),
                    label = { Text("Name this mark") },
                    singleLine = true,
                )
                if (onViewPicture != null) {
                    TextButton(
                        modifier = Modifier.padding(top = 4.dp).testTag("reader_highlight_picture"),
                        onClick = onViewPicture,
                    ) { Text("See the picture") }
                }
            }
        },
        confirmButton = {
            // Unchanged draft: nothing to save, so the confirm slot just closes the dialog.
            if (changed) {
                // Saves the trimmed draft and then closes. Remove does not close, so the caller
                // must dismiss after removal. A cleared field saves an empty name: with note
                // "intro" and draft "  ", onName receives "".
                TextButton(
                    onClick = { onName(draft.value.trim()); onDismiss() },
                    modifier = Modifier.testTag("reader_highlight_save"),
                ) { Text("Save") }
            } else {
                // Whitespace-only edits count as unchanged. For example, "intro " against "intro"
                // shows only Cancel.
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.testTag("reader_highlight_close"),
                ) { Text("Cancel") }
            }
        },
        dismissButton = {
            TextButton(
                onClick = onRemove,
                modifier = Modifier.testTag("reader_highlight_remove"),
            ) { Text("Remove") }
        },
    )
}
