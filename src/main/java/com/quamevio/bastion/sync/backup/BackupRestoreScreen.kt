/*
 * Compose screen that collects a backup passphrase and hands it to BackupViewModel to export to a
 * SAF-chosen file or to SFTP, or to restore from a SAF-opened file, while rendering the view
 * model's state below the controls. The passphrase, its confirmation and the file picked for
 * restore live in remembered composable state, and the activity-result callbacks feed them into
 * view model calls. Restore takes two steps: the OpenDocument result only stores the URI, and the
 * confirmation dialog's confirm button starts the restore. When the collected state becomes
 * RestartToApply, a LaunchedEffect calls restartApp, which relaunches the launcher activity and
 * ends the process.
 */
package com.quamevio.bastion.sync.backup

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quamevio.bastion.ui.theme.GreenLight

/**
 * The full-backup UI surface. Export takes a passphrase plus a SAF
 * `CreateDocument` (save to a file) or goes to SFTP; restore takes a
 * passphrase plus a SAF `OpenDocument` and asks for confirmation first.
 * The passphrase is collected right here, not stored —
 * `BackupViewModel.validate` checks it as the user types.
 *
 * Restore is always replace-all. Once the view model reports
 * [BackupUiState.RestartToApply], the screen restarts the app process.
 */
@Composable
fun BackupRestoreScreen(viewModel: BackupViewModel) {
    val context = LocalContext.current
    val state by viewModel.state.collectAsState()

    // Both fields use plain remember, so they survive recomposition but not recreation of the
    // composition, and they are never written anywhere else.
    var passphrase by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // A non-null value is what makes the confirmation dialog appear at the bottom of this
    // function; clearing it hides the dialog.
    var pendingRestoreUri by remember { mutableStateOf<Uri?>(null) }

    // A null URI means the user backed out of the save picker, so nothing is exported; the
    // passphrase is read when the result arrives, so edits made before launching are used.
    val exportFileLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { uri ->
        if (uri != null) viewModel.exportToFile(passphrase, uri)
    }
    // Picking a file only records the URI; no data is touched until the user confirms in the
    // dialog.
    val restoreFileLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri -> if (uri != null) pendingRestoreUri = uri }

    // Keyed on state, so the effect reruns on every state change but acts only on RestartToApply.
    LaunchedEffect(state) {
        if (state is BackupUiState.RestartToApply) restartApp(context)
    }

    // Recomputed only when the passphrase text changes; an empty field returns null so no error
    // shows for a blank field, while passphraseEnabled still stays false through its isNotEmpty
    // check.
    val passphraseError = remember(passphrase) {
        if (passphrase.isEmpty()) null else viewModel.validate(passphrase)
    }
    // All three action buttons need a non-empty, validated passphrase and no operation in
    // progress; while the state is Working, a second export or restore can't be started.
    val passphraseEnabled = passphrase.isNotEmpty() && passphraseError == null &&
        state !is BackupUiState.Working

    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Section("BACKUP PASSPHRASE")
        Text(
            text = "Separate from your app PIN. This passphrase encrypts the backup — if it is weak or lost, the backup's protection is lost with it. There is no recovery.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        OutlinedTextField(
            value = passphrase,
            onValueChange = { passphrase = it },
            label = { Text("Backup passphrase") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth().testTag("backup_passphrase"),
            isError = passphraseError != null,
            singleLine = true,
        )
        // The view model's validation message is shown as given, directly under the field it
        // concerns.
        if (passphraseError != null) {
            Text(passphraseError, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
        }
        OutlinedTextField(
            value = confirm,
            onValueChange = { confirm = it },
            label = { Text("Confirm backup passphrase") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth().testTag("backup_passphrase_confirm"),
            isError = confirm.isNotEmpty() && confirm != passphrase,
            singleLine = true,
        )
        // The mismatch warning waits until something is typed in the confirm field, so an
        // untouched confirm field shows no error.
        if (confirm.isNotEmpty() && confirm != passphrase) {
            Text("Passphrases don't match", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
        }

        Section("EXPORT")
        Text(
            text = "Exports profiles, blood chit / medical, assistance reports, categories, loadouts, waypoints, and settings — metadata only. Content files re-import and re-link by hash.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Both export buttons also require the confirmation to match, unlike restore, which
            // needs only passphraseEnabled.
            Button(
                onClick = {
                    exportFileLauncher.launch("bastion-backup-${System.currentTimeMillis()}.bastionbak")
                },
                enabled = passphraseEnabled && confirm == passphrase,
                modifier = Modifier.weight(1f).testTag("backup_export_file"),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
            ) {
                Text("Export to File")
            }
            OutlinedButton(
                onClick = { viewModel.exportToSftp(passphrase) },
                enabled = passphraseEnabled && confirm == passphrase,
                modifier = Modifier.weight(1f),
            ) {
                Text("Export to SFTP")
            }
        }

        Section("RESTORE")
        Text(
            text = "Replace-all: swaps this device's saved organization and settings for the backup's, then restarts the app. Your imported book files aren't deleted. Use on a fresh or reset install.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error,
        )
        OutlinedButton(
            onClick = { restoreFileLauncher.launch(arrayOf("*/*")) },
            enabled = passphraseEnabled,
            modifier = Modifier.fillMaxWidth().testTag("backup_restore_file"),
        ) {
            Text("Import and Replace (file)")
        }

        Spacer(Modifier.height(8.dp))
        // Copying the delegated state into a local val lets the when branches smart-cast it and
        // read each subtype's message.
        when (val currentState = state) {
            BackupUiState.Idle -> Unit
            is BackupUiState.Working -> Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.width(10.dp))
                Text(currentState.message, color = MaterialTheme.colorScheme.primary)
            }
            is BackupUiState.Done -> Text("✓ ${currentState.message}", color = GreenLight)
            is BackupUiState.Error -> Text(currentState.message, color = MaterialTheme.colorScheme.error)
            is BackupUiState.RestartToApply -> Text("Restoring — restarting…", color = MaterialTheme.colorScheme.primary)
        }
    }

    // The local copy allows a smart cast to non-null and pins the URI the confirm lambda passes to
    // restoreFromFile, even though the state is cleared right after.
    val pending = pendingRestoreUri
    if (pending != null) {
        // Dismissing or pressing Cancel clears the pending URI without restoring; confirming
        // starts restoreFromFile with the current passphrase and then clears it, which closes the
        // dialog.
        AlertDialog(
            onDismissRequest = { pendingRestoreUri = null },
            title = { Text("Replace everything?") },
            text = { Text("This overwrites this device's saved organization and settings with the backup's, then restarts the app. Continue?") },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.restoreFromFile(passphrase, pending)
                    pendingRestoreUri = null
                }) { Text("Replace and Restart") }
            },
            dismissButton = {
                TextButton(onClick = { pendingRestoreUri = null }) { Text("Cancel") }
            },
        )
    }
}

/**
 * An uppercase, primary-toned label introducing each sub-section (BACKUP
 * PASSPHRASE / EXPORT / RESTORE).
 */
@Composable
private fun Section(text: String) {
    // Shared header style for the three sections; the top padding adds to the column's 12 dp
    // spacing.
    Text(
        text = text,
        modifier = Modifier.padding(top = 8.dp),
        color = MaterialTheme.colorScheme.primary,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 2.sp,
    )
}

/**
 * Restarts the app's process after a successful restore: launches a fresh
 * launcher activity in a cleared task, then exits this process.
 */
private fun restartApp(context: Context) {
    // The result can be null when the package has no launcher activity; in that case nothing is
    // relaunched and the process still exits.
    val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
    if (launchIntent != null) {
        // CLEAR_TASK takes effect only together with NEW_TASK, so the existing task's activities
        // are removed and the launcher activity starts fresh.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(launchIntent)
    }
    // Ending the process means the relaunched activity starts in a new process, so nothing held in
    // memory from before the restore carries over.
    Runtime.getRuntime().exit(0)
}
