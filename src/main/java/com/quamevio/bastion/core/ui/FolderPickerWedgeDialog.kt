package com.quamevio.bastion.core.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/**
 * Shown when the system folder picker appears to be stuck. Offers a shortcut to the app details
 * screen of the system document picker (DocumentsUI).
 */
@Composable
fun FolderPickerWedgeDialog(onDismiss: () -> Unit) {
    // Read during composition, because a CompositionLocal cannot be read inside the onClick
    // lambda.
    val context = LocalContext.current
    // Both buttons end by calling onDismiss, so hiding the dialog is up to the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("OK") } },
        dismissButton = {
            TextButton(
                onClick = {
                    // Open DocumentsUI's app details; failures to launch are ignored.
                    runCatching {
                        // FLAG_ACTIVITY_NEW_TASK lets this launch from a non-Activity context. Any
                        // exception from startActivity is swallowed, and the dialog still closes
                        // afterwards.
                        context.startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", "com.google.android.documentsui", null),
                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }
                    onDismiss()
                },
            ) { Text("Open Files settings") }
        },
        title = { Text("Folder picker not responding") },
        text = {
            Text(
                "The system folder picker seems to be stuck. Open its app settings, force stop " +
                    "it, then try again.",
            )
        },
    )
}
