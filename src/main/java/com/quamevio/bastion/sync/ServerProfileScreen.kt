/*
 * Builds the form for creating or editing a sync server profile, keeping each field in saveable
 * Compose state seeded from the given profile or from defaults. A setup code, read by the camera
 * scanner or assembled from a picked image, overwrites those fields through applyCode and keeps
 * its raw JSON in pendingIdentity. save() builds a SyncServerProfile from the trimmed fields and
 * passes it, with any typed secrets, to onSave. Only after that does it apply the kept identity
 * grants to the enterprise store. The dirty flag compares each field with the same defaults used
 * for seeding, and it feeds the unsaved-changes guard together with save(); Save and Delete both
 * end by calling onBack.
 */
package com.quamevio.bastion.sync

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.quamevio.bastion.core.enterprise.EnterpriseIdentityStore
import com.quamevio.bastion.sync.model.AuthType
import com.quamevio.bastion.sync.model.SourceKind
import com.quamevio.bastion.sync.model.SyncServerProfile
import com.quamevio.bastion.sync.model.Transport
import com.quamevio.bastion.ui.rememberUnsavedGuard
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * Create / edit a sync server profile. Password and key passphrase are handed to onSave
 * and never loaded back into the form.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ServerProfileScreen(
    profile: SyncServerProfile?,
    /** password / passphrase are nullable: null keeps the existing secret (edit). */
    onSave: (SyncServerProfile, password: String?, passphrase: String?) -> Unit,
    onDelete: ((String) -> Unit)?,
    onBack: () -> Unit,
) {
    // Each field is seeded once, on first composition; rememberSaveable then keeps user edits
    // across recreation, so a later change to the profile argument does not refresh the form.
    var name by rememberSaveable { mutableStateOf(profile?.name ?: "") }
    var host by rememberSaveable { mutableStateOf(profile?.host ?: "") }
    // Port is held as text so the field can be empty or partly typed; a new profile starts with
    // the SFTP default because transport also starts as SFTP.
    var port by rememberSaveable {
        mutableStateOf((profile?.port ?: Transport.SFTP.defaultPort).toString())
    }
    var username by rememberSaveable { mutableStateOf(profile?.username ?: "") }
    var transport by rememberSaveable {
        mutableStateOf(profile?.transport ?: Transport.SFTP)
    }
    // A new profile starts on password auth, which is also the auth type a scanned setup code
    // forces.
    var authType by rememberSaveable {
        mutableStateOf(profile?.authType ?: AuthType.PASSWORD)
    }
    // A new profile starts at the root folder, and save() writes "/" again whenever this field is
    // left blank.
    var remotePath by rememberSaveable { mutableStateOf(profile?.remotePath ?: "/") }
    var isDefault by rememberSaveable { mutableStateOf(profile?.isDefault ?: false) }
    var keyPath by rememberSaveable { mutableStateOf(profile?.privateKeyPath ?: "") }
    // Secret fields always start empty, even when editing an existing profile; a blank value here
    // reaches onSave as null.
    var password by rememberSaveable { mutableStateOf("") }
    var passphrase by rememberSaveable { mutableStateOf("") }
    var sourceKind by rememberSaveable {
        mutableStateOf(profile?.sourceKind ?: SourceKind.HOME)
    }
    // lane is nullable and has no control on this form; it comes only from the loaded profile or
    // from an applied setup code.
    var lane by rememberSaveable { mutableStateOf(profile?.lane) }
    // Menu and dialog visibility use plain remember, so an open menu or a pending delete
    // confirmation is closed after an activity recreation.
    var transportMenu by remember { mutableStateOf(false) }
    var authMenu by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Holds the last import error; while non-null it replaces the help text and hides the gallery
    // reminder.
    var scanMessage by remember { mutableStateOf<String?>(null) }
    // Saveable so the gallery reminder survives an activity recreation (camera intent,
    // photo picker).
    var fromPicture by rememberSaveable { mutableStateOf(false) }
    // Identity grants carried by a scanned code, applied once the profile is saved.
    var pendingIdentity by rememberSaveable { mutableStateOf<String?>(null) }

    // context serves both the picture decoder and the shared-preferences lookup inside save().
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // applyCode overwrites the connection fields only when the JSON parses as a setup code;
    // isDefault, keyPath and passphrase are not in the code and keep their current values. picked
    // records whether the code came from an image, which drives the gallery reminder.
    fun applyCode(json: String, picked: Boolean) {
        val code = ServerSetupCode.parse(json)
        // An unparseable payload leaves every field and any earlier pendingIdentity untouched and
        // only shows the error.
        if (code == null) {
            scanMessage = "That QR isn't a BASTION setup code."
            return
        }
        // Clearing the message lets the success path show the normal hint and, for pictures, the
        // reminder.
        scanMessage = null
        fromPicture = picked
        name = code.name
        transport = code.transport
        host = code.host
        port = code.port.toString()
        username = code.username
        // The code's token is placed in the password field and auth is forced to password, so a
        // form that was set to key auth switches back.
        password = code.token
        authType = AuthType.PASSWORD
        remotePath = code.remotePath
        sourceKind = code.sourceKind
        // lane is copied even when the code carries none, which clears any lane the form had.
        lane = code.lane
        // Hold the identity grants carried by the code until the user reviews and saves.
        pendingIdentity = json
    }
    // A cancelled scan yields null contents, so the lambda returns without touching the form.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        applyCode(result.contents ?: return@rememberLauncherForActivityResult, false)
    }
    // A picker dismissed without a choice yields a null Uri and is ignored the same way.
    val pictureLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        // Decoding runs in a coroutine on the composition's scope; if the screen leaves
        // composition first, that scope is cancelled and the form is not updated.
        scope.launch {
            val code = AssembleSetupCode.fromPicture(context, uri)
            // A null result means no setup code could be assembled from the image, so the error is
            // shown and the picture flag is cleared, which hides the reminder.
            if (code == null) {
                scanMessage = "Couldn't assemble a setup code from that picture - retake it " +
                    "(fill the frame, avoid glare) or type the host, username and token by hand."
                fromPicture = false
            } else applyCode(code, true)
        }
    }

    // Only host and username are required. An empty port falls back to the transport default in
    // save(), and an empty name falls back to the host.
    val valid = host.isNotBlank() && username.isNotBlank()
    val isNew = profile == null

    // Dirty when any field differs from the loaded profile (or its defaults) or a secret
    // was typed, so creating a blank profile and backing out needs no discard prompt.
    val dirty =
        name != (profile?.name ?: "") ||
            host != (profile?.host ?: "") ||
            port != (profile?.port ?: Transport.SFTP.defaultPort).toString() ||
            username != (profile?.username ?: "") ||
            transport != (profile?.transport ?: Transport.SFTP) ||
            authType != (profile?.authType ?: AuthType.PASSWORD) ||
            remotePath != (profile?.remotePath ?: "/") ||
            isDefault != (profile?.isDefault ?: false) ||
            keyPath != (profile?.privateKeyPath ?: "") ||
            password.isNotEmpty() ||
            passphrase.isNotEmpty() ||
            sourceKind != (profile?.sourceKind ?: SourceKind.HOME) ||
            lane != profile?.lane

    // save() calls onSave synchronously and then applies identity grants; it does not navigate, so
    // each caller decides whether to go back afterwards.
    fun save() {
        // Editing keeps the existing id so the saved profile carries the same identity; a new
        // profile gets a random UUID string.
        val id = profile?.id ?: UUID.randomUUID().toString()
        // Example: a blank name with host " box1 " gives the display name "box1".
        val displayName = name.trim().ifBlank { host.trim() }
        onSave(
            SyncServerProfile(
                id = id,
                name = displayName,
                host = host.trim(),
                port = port.toIntOrNull() ?: transport.defaultPort,
                username = username.trim(),
                authType = authType,
                privateKeyPath = keyPath.trim().ifBlank { null },
                transport = transport,
                remotePath = remotePath.trim().ifBlank { "/" },
                isDefault = isDefault,
                // Keep the pinned fingerprint only while host and port are unchanged.
                hostKeyFingerprint =
                    profile?.takeIf { it.host == host.trim() && it.port == (port.toIntOrNull() ?: transport.defaultPort) }?.hostKeyFingerprint,
                sourceKind = sourceKind,
                lane = lane,
            ),
            password.ifBlank { null },
            passphrase.ifBlank { null },
        )
        // The JSON is parsed again here because only the raw string is kept as saveable state.
        // Grants are written after onSave has been called, and a null or unparseable value skips
        // the store entirely.
        pendingIdentity?.let { ServerSetupCode.parse(it) }?.let { code ->
            val enterprise = EnterpriseIdentityStore(
                context.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE),
            )
            // The store is built over the app-private preferences file and receives the code's
            // grants and callsign.
            enterprise.applyServerIdentity(code.grants, code.callsign)
        }
        // Clearing it means a later save() in the same session does not apply the same grants a
        // second time.
        pendingIdentity = null
    }
    // Saving is only offered to the unsaved-changes guard while the form is valid.
    rememberUnsavedGuard(
        dirty,
        { save() }.takeIf { valid },
    )

    // The column scrolls vertically so every field stays reachable on a short screen or with the
    // keyboard open.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SectionLabel("IMPORT FROM QR CODE")
        // Both import buttons split the row equally through weight(1f) and keep their labels to
        // one ellipsized line.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The scanner accepts only QR codes and lets the device rotate; its result comes back
            // through scanLauncher.
            OutlinedButton(
                onClick = {
                    scanLauncher.launch(
                        ScanOptions()
                            .setDesiredBarcodeFormats("QR_CODE")
                            .setPrompt("Scan the server setup code")
                            .setBeepEnabled(false)
                            .setOrientationLocked(false),
                    )
                },
                modifier = Modifier.weight(1f).testTag("server_scan_camera"),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp),
            ) {
                Text(
                    "Scan with camera",
                    softWrap = false,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // ImageOnly limits the system picker to images; the chosen Uri arrives in
            // pictureLauncher.
            OutlinedButton(
                onClick = {
                    pictureLauncher.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                    )
                },
                modifier = Modifier.weight(1f).testTag("server_scan_picture"),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp),
            ) {
                Text(
                    "From a picture",
                    softWrap = false,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Scan errors in the error color, a library code in primary, otherwise plain supporting text.
        Text(
            scanMessage ?: when (sourceKind) {
                // The library source kind, which can come from a scanned code, replaces the
                // generic hint with a read-only notice.
                SourceKind.LIBRARY ->
                    "Acme Library code scanned — this profile is read-only: it pulls curated " +
                        "library content and never uploads. Review and save."
                else ->
                    "Hosted account? The QR on your server's device page fills everything " +
                        "below; review and save. On the phone showing that page, take a " +
                        "screenshot and use From a picture. A Acme Library code works here too."
            },
            color = if (scanMessage != null) {
                MaterialTheme.colorScheme.error
            } else if (sourceKind == SourceKind.LIBRARY) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
            style = MaterialTheme.typography.bodySmall,
        )
        // The reminder appears only after a successful picture import, because applyCode copies
        // the code's token into the password field.
        if (fromPicture && scanMessage == null) {
            Text(
                "That picture holds this server's password — delete it from your gallery " +
                    "when you're done.",
                modifier = Modifier.testTag("server_scan_picture_reminder"),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        SectionLabel("SERVER NAME")
        OutlinedTextField(
            value = name, onValueChange = { name = it },
            label = { Text("Name") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )

        SectionLabel("TRANSPORT")
        // The anchor field is read-only, so the transport changes only through the menu items
        // below.
        ExposedDropdownMenuBox(expanded = transportMenu, onExpandedChange = { transportMenu = it }) {
            OutlinedTextField(
                value = transport.displayName, onValueChange = {}, readOnly = true,
                label = { Text("Transport") },
                modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = transportMenu) },
            )
            ExposedDropdownMenu(expanded = transportMenu, onDismissRequest = { transportMenu = false }) {
                // A chosen transport resets the port only when the current text parses to one of
                // the three defaults. Example: with SFTP's default in the field, choosing HTTPS
                // writes HTTPS's default. A custom port stays as typed, and so does an empty
                // field, because null is never in the list.
                listOf(Transport.SFTP, Transport.HTTPS, Transport.FTPS).forEach { t ->
                    DropdownMenuItem(
                        text = { Text(t.displayName) },
                        onClick = {
                            transport = t
                            // Switch to the new transport's default port only when the current
                            // value is one of the known defaults, i.e. untouched; custom ports stay.
                            val portTouched = port.toIntOrNull() !in listOf(
                                Transport.SFTP.defaultPort,
                                Transport.HTTPS.defaultPort,
                                Transport.FTPS.defaultPort,
                            )
                            if (!portTouched) port = t.defaultPort.toString()
                            transportMenu = false
                        },
                    )
                }
            }
        }

        // FTPS can be picked but isn't implemented yet.
        if (transport == Transport.FTPS) {
            Text(
                "FTPS transport is implemented in Phase 2 — sync runs will report it as unavailable.",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // HTTPS relies on the TLS certificate instead of the SFTP host-key check.
        if (transport == Transport.HTTPS) {
            // Shown only while HTTPS is selected; the text is informational and changes no field.
            Text(
                "For hosted BASTION servers (e.g. sync-host.example). Use your account " +
                    "password or an issued access token as the password; the server's " +
                    "TLS certificate replaces the SFTP fingerprint check.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        SectionLabel("CONNECTION")
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Host has weight 2 against the port's 1, so it takes two thirds of the row. The ASCII
            // keyboard without capitalization avoids auto-capitalized host names.
            OutlinedTextField(
                value = host, onValueChange = { host = it },
                label = { Text("Host / IP") },
                modifier = Modifier.weight(2f),
                singleLine = true,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, keyboardType = KeyboardType.Ascii),
            )
            // Example: pasting "80a80" leaves "8080", and "700000" is cut to "70000", which
            // exceeds 65535 and is rejected, so the field keeps its previous text. An empty string
            // counts as 0 and is accepted.
            OutlinedTextField(
                value = port,
                // Digits only, at most five, and no higher than 65535.
                onValueChange = { v ->
                    val digits = v.filter(Char::isDigit).take(5)
                    if ((digits.toIntOrNull() ?: 0) <= 65535) port = digits
                },
                label = { Text("Port") },
                modifier = Modifier.weight(1f),
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
        }
        OutlinedTextField(
            value = username, onValueChange = { username = it },
            label = { Text("Username") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, keyboardType = KeyboardType.Ascii),
        )
        // A blank remote folder is allowed here; save() stores "/" instead.
        OutlinedTextField(
            value = remotePath, onValueChange = { remotePath = it },
            label = { Text("Remote folder") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, keyboardType = KeyboardType.Ascii),
        )
        // An expandable hint about the expected server layout sits directly under the folder
        // field.
        RemoteLayoutHelp()

        SectionLabel("AUTHENTICATION")
        // The method field is a read-only anchor; only the two menu entries below can change
        // authType.
        ExposedDropdownMenuBox(expanded = authMenu, onExpandedChange = { authMenu = it }) {
            OutlinedTextField(
                value = if (authType == AuthType.KEY) "Private Key" else "Password",
                onValueChange = {}, readOnly = true,
                label = { Text("Method") },
                modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = authMenu) },
            )
            ExposedDropdownMenu(expanded = authMenu, onDismissRequest = { authMenu = false }) {
                listOf(AuthType.PASSWORD, AuthType.KEY).forEach { a ->
                    DropdownMenuItem(
                        text = { Text(if (a == AuthType.KEY) "Private Key" else "Password") },
                        onClick = { authType = a; authMenu = false },
                    )
                }
            }
        }

        // Only the selected method's fields are shown, but hidden fields keep their state. save()
        // passes password, passphrase and keyPath regardless of authType.
        when (authType) {
            // The edit label tells the user that a blank field keeps the stored secret, which
            // matches save() sending null for blank text.
            AuthType.PASSWORD -> OutlinedTextField(
                value = password, onValueChange = { password = it },
                label = { Text(if (isNew) "Password" else "Password (leave blank to keep)") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )
            AuthType.KEY -> {
                // The path is trimmed on save and stored as null when blank.
                OutlinedTextField(
                    value = keyPath, onValueChange = { keyPath = it },
                    label = { Text("Private key path (app-private)") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                // The passphrase is masked like the password and sent as null when left blank.
                OutlinedTextField(
                    value = passphrase, onValueChange = { passphrase = it },
                    label = { Text(if (isNew) "Key passphrase (optional)" else "Passphrase (leave blank to keep)") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                )
            }
        }

        // The label and switch sit at opposite ends of the row through SpaceBetween.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Default server", style = MaterialTheme.typography.bodyLarge)
            Switch(
                checked = isDefault,
                onCheckedChange = { isDefault = it },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = MaterialTheme.colorScheme.primary,
                    checkedTrackColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.4f),
                ),
            )
        }

        // Show the pinned host-key fingerprint; saving clears it when host or port change.
        if (profile != null) {
            // This shows the fingerprint loaded with the profile, not the one save() will keep, so
            // it stays visible while host or port are being edited.
            profile.hostKeyFingerprint?.let { fp ->
                Text(
                    "Trusted host key: $fp",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        Spacer(Modifier.height(8.dp))

        // Save runs save() and then onBack(), and is enabled only while host and username are
        // non-blank.
        Button(
            onClick = { save(); onBack() },
            modifier = Modifier.fillMaxWidth(),
            enabled = valid,
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
        ) { Text("Save Server Profile") }

        // Delete is offered only when editing and when the caller supplies onDelete; the first tap
        // only opens the confirmation dialog.
        if (profile != null && onDelete != null) {
            OutlinedButton(
                onClick = { confirmDelete = true },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
            ) { Text("Delete Server Profile") }
        }
    }

    // The dialog is composed outside the scrolling column, so it is not laid out as part of the
    // form.
    if (confirmDelete) {
        // Confirming calls onDelete with the profile id, closes the dialog and navigates back. The
        // null-safe calls mean no delete happens without a profile or callback, but onBack still
        // runs.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Delete server?") },
            text = { Text("Delete \"${profile?.name}\" and its stored credentials? This cannot be undone.") },
            confirmButton = {
                TextButton(onClick = { profile?.id?.let { onDelete?.invoke(it) }; confirmDelete = false; onBack() }) {
                    Text("Delete", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } },
        )
    }
}

/**
 * Collapsible hint that shows the expected server folder layout.
 */
@Composable
private fun RemoteLayoutHelp() {
    // Plain remember: the hint collapses again after recreation or when the screen re-enters
    // composition.
    var expanded by remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxWidth()) {
        // The same text toggles expansion, and its wording tells which action a tap will take.
        Text(
            text = if (expanded) "Hide expected server layout" else "Don't see the files you expect?",
            modifier = Modifier
                .clickable { expanded = !expanded }
                .padding(vertical = 4.dp),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodySmall,
        )
        if (expanded) {
            // The guide is composed only while expanded, with a small gap below the toggle text.
            ServerLayoutGuide(modifier = Modifier.padding(top = 4.dp))
        }
    }
}
