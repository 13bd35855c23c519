/*
 * Puts the App Lock switch into Settings, plus Change PIN and Auto-Lock rows while the lock is on.
 * Each choice is written through PinManager, built over the bastion_prefs preferences, and through
 * LockController. Which dialog is open lives in one saveable value, so at most one of the set,
 * change and auto-lock dialogs shows at a time. The switch takes its starting state from both
 * stores; after that, lockOn and timeoutMs are local copies updated next to each write. The PIN
 * form checks length and match itself and leaves the stored result to the onDone callback that
 * each dialog passes in.
 */
package com.quamevio.bastion.ui.lock

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.quamevio.bastion.core.security.LockController
import com.quamevio.bastion.core.security.PinManager

/** The auto-lock times offered, in milliseconds, with their labels. */
private val AUTO_LOCK_CHOICES = listOf(
    0L to "Immediately",
    30_000L to "After 30 seconds",
    60_000L to "After 1 minute",
    5 * 60_000L to "After 5 minutes",
    15 * 60_000L to "After 15 minutes",
    60 * 60_000L to "After 1 hour",
)

/**
 * A known time gets its label; any other stored value falls back to whole seconds. For example,
 * 90_000 gives "After 90 seconds", and 2_500 gives "After 2 seconds" through integer division.
 */
private fun autoLockLabel(ms: Long): String =
    AUTO_LOCK_CHOICES.firstOrNull { it.first == ms }?.second ?: "After ${ms / 1000} seconds"

/**
 * An enum can be saved by rememberSaveable and switched on in a single when.
 */
private enum class PinDialog { SET, CHANGE, AUTO_LOCK }

/**
 * App Lock in Settings → Security. Switching it on sets a PIN (and turns the lock on); switching
 * it off clears the PIN. While it is on, the PIN can be changed and the auto-lock time chosen.
 */
@Composable
fun PinLockSettingsItem() {
    val context = LocalContext.current
    // Both the preferences and the PinManager built on them are remembered, so they are created
    // once rather than on every recomposition.
    val prefs = remember { context.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE) }
    val pins = remember { PinManager(prefs) }
    // The app locks only when both hold, so the switch shows both.
    var lockOn by remember { mutableStateOf(LockController.isEnabled() && pins.isPinSet()) }
    // This is a local copy of the stored timeout; it changes only together with
    // LockController.setTimeoutMs in the auto-lock dialog.
    var timeoutMs by remember { mutableLongStateOf(LockController.timeoutMs) }
    // The dialog choice is saveable, so an open dialog stays open across a configuration change.
    // lockOn and timeoutMs use plain remember and are read again from the stores instead.
    var dialog by rememberSaveable { mutableStateOf<PinDialog?>(null) }

    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(text = "App Lock", style = MaterialTheme.typography.bodyLarge)
            Text(
                text = if (lockOn) "A PIN is asked for when BASTION opens" else "Off",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Switch(
            checked = lockOn,
            onCheckedChange = { on ->
                if (on) {
                    // Turning the switch on only opens the set dialog. lockOn stays false, so
                    // cancelling the dialog leaves the switch off and nothing stored.
                    dialog = PinDialog.SET
                } else {
                    // Turning the switch off clears the PIN and then disables the lock, without
                    // asking for the current PIN.
                    pins.clearPin()
                    LockController.setEnabled(false)
                    lockOn = false
                }
            },
            modifier = Modifier.testTag("settings_app_lock"),
        )
    }
    // The Change PIN and Auto-Lock rows exist only while the lock is on.
    if (lockOn) {
        ListItem(
            headlineContent = { Text("Change PIN") },
            modifier = Modifier.clickable { dialog = PinDialog.CHANGE }.testTag("settings_change_pin"),
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        )
        ListItem(
            headlineContent = { Text("Auto-Lock") },
            supportingContent = { Text(autoLockLabel(timeoutMs)) },
            modifier = Modifier.clickable { dialog = PinDialog.AUTO_LOCK }.testTag("settings_auto_lock"),
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        )
    }

    when (dialog) {
        // The current value is ignored here because askCurrent is false. The PIN is stored and the
        // lock enabled before lockOn flips, and returning null closes the dialog.
        PinDialog.SET -> PinFormDialog(
            title = "Set PIN",
            askCurrent = false,
            onDismiss = { dialog = null },
            onDone = { _, new ->
                pins.setPin(new)
                LockController.setEnabled(true)
                lockOn = true
                null
            },
        )
        // changePin answers whether the old PIN matched. On false, the message stays in the open
        // dialog and the fields keep their text.
        PinDialog.CHANGE -> PinFormDialog(
            title = "Change PIN",
            askCurrent = true,
            onDismiss = { dialog = null },
            onDone = { old, new -> if (pins.changePin(old, new)) null else "The current PIN is wrong." },
        )
        PinDialog.AUTO_LOCK -> AlertDialog(
            onDismissRequest = { dialog = null },
            confirmButton = { TextButton(onClick = { dialog = null }) { Text("Cancel") } },
            title = { Text("Lock after leaving BASTION") },
            text = {
                Column {
                    // Tapping a row stores that time at once and closes the dialog. The Cancel
                    // button only closes it, so there is no separate confirm step.
                    AUTO_LOCK_CHOICES.forEach { (ms, label) ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    LockController.setTimeoutMs(ms)
                                    timeoutMs = ms
                                    dialog = null
                                }
                                .testTag("auto_lock_$ms"),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // With onClick set to null, the whole row takes the tap, so the button
                            // and its label act as one target.
                            RadioButton(selected = ms == timeoutMs, onClick = null)
                            Text(label, modifier = Modifier.padding(start = 8.dp))
                        }
                    }
                }
            },
        )
        // No dialog is open.
        null -> Unit
    }
}

/**
 * A PIN form: the current PIN when [askCurrent], then the new one twice. [onDone] returns an
 * error to show, or null when the PIN was taken (the dialog then closes).
 */
@Composable
private fun PinFormDialog(
    title: String,
    askCurrent: Boolean,
    onDismiss: () -> Unit,
    onDone: (current: String, new: String) -> String?,
) {
    // The three fields are saveable, so typed digits survive a configuration change; the error
    // message is not saved.
    var current by rememberSaveable { mutableStateOf("") }
    var new by rememberSaveable { mutableStateOf("") }
    var repeat by rememberSaveable { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The current-PIN field appears only when changing a PIN; when setting one,
                // current stays empty.
                if (askCurrent) PinField("Current PIN", current, "pin_current") { current = it }
                PinField("New PIN (4–12 digits)", new, "pin_new") { new = it }
                PinField("Repeat the new PIN", repeat, "pin_repeat") { repeat = it }
                error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    error = when {
                        // The checks run in this order, and onDone is reached only when both pass.
                        // With new = "123", the length message shows even if repeat differs. With
                        // "1234" and "1235", the mismatch message shows and nothing is stored.
                        new.length !in 4..12 -> "Use 4 to 12 digits."
                        new != repeat -> "The two new PINs differ."
                        else -> onDone(current, new)
                    }
                    if (error == null) onDismiss()
                },
                modifier = Modifier.testTag("pin_done"),
            ) { Text("Done") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

@Composable
private fun PinField(label: String, value: String, tag: String, onChange: (String) -> Unit) {
    // Pasting "12a345" yields "12345", and anything past twelve digits is cut off. That means the
    // 4..12 check in the form only ever catches entries that are too short.
    OutlinedTextField(
        value = value,
        // Digits only, as the lock screen's keypad enters them.
        onValueChange = { text -> onChange(text.filter(Char::isDigit).take(12)) },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        modifier = Modifier.fillMaxWidth().testTag(tag),
    )
}
