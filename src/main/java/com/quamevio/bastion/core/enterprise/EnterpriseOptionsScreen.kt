/*
 * Draws the enterprise settings page from three view-model flows (license status, identity and
 * message), together with local Compose state for its fields and dialogs. Every license input,
 * whether the typed-code dialog, the camera scanner or a picked picture, ends in useCode. useCode
 * parses the text with LicenseSetupCode and hands only a real license code to the view model; any
 * other result becomes a local note shown in place of the view model's message. Passphrase,
 * callsign and grant actions go straight to the view model, and the dialogs are drawn after the
 * scrolling column, each while its own flag is set.
 */
package com.quamevio.bastion.core.enterprise

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.quamevio.bastion.core.license.LicenseManager
import com.quamevio.bastion.core.license.LicenseSetupCode
import com.quamevio.bastion.sync.SectionLabel
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

/**
 * Settings → Enterprise Options: the enterprise license (typed, scanned with the camera or read
 * from a QR picture, and cleared), the provisioning passphrase, the callsign and the team grants.
 */
@Composable
fun EnterpriseOptionsScreen(viewModel: EnterpriseOptionsViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // collectAsState turns each view-model flow into Compose state, so the screen recomposes
    // whenever the status, identity or message changes.
    val status by viewModel.licenseStatus.collectAsState()
    val identity by viewModel.identity.collectAsState()
    val message by viewModel.message.collectAsState()

    // A note about a scanned or picked code that never reached the license check.
    var scanNote by remember { mutableStateOf<String?>(null) }
    // Only typing uses rememberSaveable, so an open code dialog survives a rotation; the confirm
    // flags and addingGrant use remember and return to false on a configuration change.
    var typing by rememberSaveable { mutableStateOf(false) }
    var confirmClearLicense by remember { mutableStateOf(false) }
    var confirmClearPassphrase by remember { mutableStateOf(false) }
    var addingGrant by remember { mutableStateOf(false) }
    // Read once from the view model, not from a flow, so every save and clear below sets it again
    // by asking the view model.
    var hasPassphrase by remember { mutableStateOf(viewModel.hasProvisioningPassphrase()) }
    var passphrase by rememberSaveable { mutableStateOf("") }
    // Keyed on the stored callsign, so when that value changes the field starts over from it and
    // drops any unsaved edit.
    var callsign by rememberSaveable(identity.callsign) { mutableStateOf(identity.callsign) }

    // Every way in ends here: the payload of a license QR, or a bare code.
    fun useCode(text: String) {
        // Cleared first because the note is shown in preference to the view model's message, so an
        // old note would otherwise hide the result of a new code.
        scanNote = null
        when (val scan = LicenseSetupCode.parse(text)) {
            is LicenseSetupCode.Scan.Code -> viewModel.enterLicense(scan.code)
            // The message is cleared alongside setting the note, so when a later code clears the
            // note, an older view-model message does not reappear in its place.
            LicenseSetupCode.Scan.Empty -> {
                viewModel.clearMessage()
                scanNote = "That code holds no license."
            }
            is LicenseSetupCode.Scan.WrongKind -> {
                viewModel.clearMessage()
                scanNote = "That is a ${scan.kind} code, not a license code."
            }
        }
    }

    // A null contents returns early, leaving the screen unchanged; any text goes through useCode
    // like a typed code.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        useCode(result.contents ?: return@rememberLauncherForActivityResult)
    }
    // A null uri means no picture came back and nothing happens; otherwise readLicensePicture runs
    // in the composition's coroutine scope, which cancels it if the screen leaves, and sends its
    // text to useCode.
    val pictureLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        scope.launch { readLicensePicture(context, uri, ::useCode) }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
            .testTag("enterprise_options"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SectionLabel("ENTERPRISE LICENSE")
        Text(
            licenseLine(status),
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.testTag("enterprise_license_status"),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { typing = true }, modifier = Modifier.testTag("enterprise_license_type")) {
                Text("Type code")
            }
            // The scanner is limited to QR codes, with the beep off and the orientation free to
            // follow the device.
            OutlinedButton(
                onClick = {
                    scanLauncher.launch(
                        ScanOptions()
                            .setDesiredBarcodeFormats("QR_CODE")
                            .setPrompt("Scan the license QR code")
                            .setBeepEnabled(false)
                            .setOrientationLocked(false),
                    )
                },
                modifier = Modifier.testTag("enterprise_license_scan"),
            ) { Text("Scan QR", color = MaterialTheme.colorScheme.primary) }
            OutlinedButton(
                onClick = {
                    pictureLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                },
                modifier = Modifier.testTag("enterprise_license_picture"),
            ) { Text("QR from picture", color = MaterialTheme.colorScheme.primary) }
        }
        (scanNote ?: message)?.let {
            // Shows the local scan note when there is one, else the view model's message, else
            // nothing.
            Text(
                it,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.testTag("enterprise_message"),
            )
        }
        // Offered for both an active and an expired license, since only None has nothing to clear.
        if (status != LicenseManager.Status.None) {
            TextButton(
                onClick = { confirmClearLicense = true },
                modifier = Modifier.testTag("enterprise_license_clear"),
            ) { Text("Clear", color = MaterialTheme.colorScheme.error) }
        }

        SectionLabel("PROVISIONING PASSPHRASE")
        Text(
            if (hasPassphrase) "Saved — settings from your unit and team lead unlock without asking."
            else "Not saved — you are asked for it when new settings from your unit arrive.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        OutlinedTextField(
            value = passphrase,
            onValueChange = { passphrase = it },
            label = { Text("Passphrase") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth().testTag("enterprise_passphrase"),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Enabled only for a non-empty entry; after saving, the field is emptied so the
            // passphrase does not stay on screen, and hasPassphrase is asked again.
            Button(
                onClick = {
                    viewModel.setProvisioningPassphrase(passphrase)
                    passphrase = ""
                    hasPassphrase = viewModel.hasProvisioningPassphrase()
                },
                enabled = passphrase.isNotEmpty(),
                modifier = Modifier.testTag("enterprise_passphrase_save"),
            ) { Text("Save passphrase") }
            // Clear appears only while a passphrase is saved, and it opens the confirmation dialog
            // instead of clearing at once.
            if (hasPassphrase) {
                TextButton(onClick = { confirmClearPassphrase = true }) {
                    Text("Clear", color = MaterialTheme.colorScheme.error)
                }
            }
        }

        SectionLabel("IDENTITY")
        Text(
            "Device ${identity.deviceId}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        OutlinedTextField(
            value = callsign,
            onValueChange = { callsign = it },
            label = { Text("Callsign") },
            supportingText = { Text("Friendly name — change it anytime, no server change needed") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("enterprise_callsign"),
        )
        // Enabled only when the trimmed field differs from the stored name; with "Echo" stored,
        // typing "Echo " leaves the button disabled.
        Button(
            onClick = { viewModel.setCallsign(callsign) },
            enabled = callsign.trim() != identity.callsign,
            modifier = Modifier.testTag("enterprise_callsign_save"),
        ) { Text("Save callsign", fontWeight = FontWeight.SemiBold) }

        SectionLabel("TEAM GRANTS")
        // The note is only informational; the add, select and remove controls below stay available
        // either way.
        if (identity.serverProvisioned) {
            Text(
                "Set by your unit's server; your next sync brings any change.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        val active = identity.activeGrant()
        // Each grant gets a row, and a null team is shown as "Unit-wide".
        identity.grants.forEach { grant ->
            val name = grant.team ?: "Unit-wide"
            // The whole row takes the tap to select the grant; the RadioButton has onClick null
            // and only shows whether this grant equals activeGrant().
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { viewModel.selectGrant(grant.team, grant.role) }
                    .testTag("enterprise_grant_$name"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = grant == active, onClick = null)
                Column(Modifier.weight(1f).padding(start = 8.dp)) {
                    Text(name, style = MaterialTheme.typography.bodyLarge)
                    Text(
                        grant.role.displayName,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Removes exactly this (team, role) pair through the view model.
                IconButton(
                    onClick = { viewModel.removeGrant(grant.team, grant.role) },
                    modifier = Modifier.testTag("enterprise_grant_remove_$name"),
                ) { Icon(Icons.Filled.Delete, contentDescription = "Remove") }
            }
        }
        TextButton(onClick = { addingGrant = true }, modifier = Modifier.testTag("enterprise_grant_add")) {
            Text("+ Add grant", color = MaterialTheme.colorScheme.primary)
        }
    }

    // The dialog closes before the code is handled, so any note or message shows on the page
    // behind it.
    if (typing) LicenseCodeDialog(onDismiss = { typing = false }, onOk = { code -> typing = false; useCode(code) })
    // The team text goes to the view model exactly as typed, with no trimming here.
    if (addingGrant) {
        AddGrantDialog(
            onDismiss = { addingGrant = false },
            onAdd = { team, role -> addingGrant = false; viewModel.addGrant(team, role) },
        )
    }
    if (confirmClearLicense) {
        // Confirming clears the license and also the current message, so a message about the old
        // license does not stay under the None status.
        AlertDialog(
            onDismissRequest = { confirmClearLicense = false },
            title = { Text("Clear enterprise license?") },
            text = {
                Text("This locks all enterprise features on this device and stops it from passing the license to members in exported bundles. You'll need to re-enter the license code to restore it.")
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmClearLicense = false
                    viewModel.clearLicense()
                    viewModel.clearMessage()
                }) { Text("Clear", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { confirmClearLicense = false }) { Text("Cancel") } },
        )
    }
    if (confirmClearPassphrase) {
        // Passing null clears the stored passphrase, and hasPassphrase is read again so the text
        // and Clear button update.
        AlertDialog(
            onDismissRequest = { confirmClearPassphrase = false },
            title = { Text("Clear provisioning passphrase?") },
            text = {
                Text("Settings from your unit and team lead will no longer unlock automatically — you'll be prompted for the passphrase (or must re-enter it here) before the next new settings can apply. Your current settings are unaffected.")
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmClearPassphrase = false
                    viewModel.setProvisioningPassphrase(null)
                    hasPassphrase = viewModel.hasProvisioningPassphrase()
                }) { Text("Clear", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { confirmClearPassphrase = false }) { Text("Cancel") } },
        )
    }
}

/** What the license status line says. */
private fun licenseLine(status: LicenseManager.Status): String = when (status) {
    // An active license shows its unit and either a plain full stop when perpetual or its expiry
    // formatted as a date in the device's locale; an expired one names the unit and says that
    // features keep working.
    LicenseManager.Status.None -> "No enterprise license on this device."
    is LicenseManager.Status.Active -> "Licensed to unit ${status.token.unitId}" +
        if (status.token.isPerpetual) "." else ", until ${DateFormat.getDateInstance().format(Date(status.token.expiresAtMs))}."
    is LicenseManager.Status.Expired -> "The license for unit ${status.token.unitId} has expired. Everything keeps " +
        "working; renew it to add new member devices and receive updates."
}

/** Typing or pasting a license code. */
@Composable
private fun LicenseCodeDialog(onDismiss: () -> Unit, onOk: (String) -> Unit) {
    // The text goes to onOk as entered, spaces and all; parsing and any rejection happen later in
    // LicenseSetupCode.parse.
    var code by rememberSaveable { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("License code") },
        text = {
            OutlinedTextField(
                value = code,
                onValueChange = { code = it },
                label = { Text("Paste or type the code") },
                modifier = Modifier.fillMaxWidth().testTag("enterprise_license_code"),
            )
        },
        confirmButton = {
            TextButton(onClick = { onOk(code) }, modifier = Modifier.testTag("enterprise_license_ok")) {
                Text("OK", color = MaterialTheme.colorScheme.primary)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/** A manual (team, role) grant; a blank team name is unit-wide. */
@Composable
private fun AddGrantDialog(onDismiss: () -> Unit, onAdd: (String, EnterpriseRole) -> Unit) {
    // A new dialog starts with an empty team name and TEAM_MEMBER selected.
    var team by rememberSaveable { mutableStateOf("") }
    var role by rememberSaveable { mutableStateOf(EnterpriseRole.TEAM_MEMBER) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add grant") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                OutlinedTextField(
                    value = team,
                    onValueChange = { team = it },
                    label = { Text("Team name") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("enterprise_grant_team"),
                )
                // One selectable row per EnterpriseRole entry, in declaration order, each showing
                // its display name and blurb.
                EnterpriseRole.entries.forEach { option ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { role = option }
                            .testTag("enterprise_grant_role_${option.name}"),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick null leaves the tap to the enclosing row, which sets the role.
                        RadioButton(selected = option == role, onClick = null)
                        Column(Modifier.padding(start = 8.dp)) {
                            Text(option.displayName)
                            Text(
                                option.blurb,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onAdd(team, role) }, modifier = Modifier.testTag("enterprise_grant_confirm")) {
                Text("Add")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
