/*
 * Holds fixed Compose content lambdas for a backup and restore screen: field labels, export and
 * restore button texts, and a restore confirmation title and warning. Each is a val on a singleton
 * object, so one lambda instance exists per slot and is reused by every caller.
 */
package com.quamevio.bastion.sync.backup

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Single-instance slot lambdas (labels, button texts, dialog title and body)
 * used by [BackupRestoreScreen].
 */
object BackupRestoreScreenSingletons {

    val passphraseLabel: @Composable () -> Unit = {
        Text("Backup passphrase")
    }

    val confirmPassphraseLabel: @Composable () -> Unit = {
        Text("Confirm passphrase (for export)")
    }

    /**
     * The RowScope receiver lets this lambda fill slots that take row content, such as button
     * bodies.
     */
    val toFileButtonText: @Composable RowScope.() -> Unit = {
        Text("To File")
    }

    val toServerButtonText: @Composable RowScope.() -> Unit = {
        Text("To Server")
    }

    val restoreFromFileButtonText: @Composable RowScope.() -> Unit = {
        Text("Restore from File")
    }

    val restoreConfirmTitle: @Composable () -> Unit = {
        Text("Restore and replace all data?")
    }

    /**
     * The two newline characters insert a blank line between the two paragraphs.
     */
    val restoreWarningText: @Composable () -> Unit = {
        Text(
            "This replaces BASTION's current index and settings — your library organization, " +
                "categories, reading progress, maps, tools, profiles, and emergency info — " +
                "with the backup's, then restarts the app. Can't be undone.\n\n" +
                "Your imported book files aren't deleted; copies stay on the device and " +
                "linked files in your own folders are untouched."
        )
    }

    /**
     * Reads the error color from the current theme when composed, so it follows the active color
     * scheme.
     */
    val restoreButtonText: @Composable RowScope.() -> Unit = {
        Text("Restore", color = MaterialTheme.colorScheme.error)
    }

    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
}
