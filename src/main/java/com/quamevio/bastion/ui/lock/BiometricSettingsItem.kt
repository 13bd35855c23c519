/*
 * Renders a settings row that turns biometric unlock on or off and stores the choice under
 * "security_biometric_enabled" in the "bastion_prefs" preferences. The switch is usable only when
 * BiometricGate reports hardware and app lock is set up. A preference listener re-derives the
 * app-lock state on any change in that file, while hardware availability is read only once.
 */
package com.quamevio.bastion.ui.lock

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.quamevio.bastion.core.security.BiometricGate
import com.quamevio.bastion.core.security.LockController
import com.quamevio.bastion.core.security.PinManager

@Composable
fun BiometricSettingsItem() {
    val context = LocalContext.current
    val sharedPrefs = remember { context.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE) }
    val hardwareAvailable = remember { BiometricGate.isAvailable(context) }
    // Short-circuits, so PinManager is consulted only when LockController.isEnabled() is true;
    // otherwise app lock counts as not set.
    val appLockSet = remember { mutableStateOf(if (LockController.isEnabled()) PinManager(sharedPrefs).isPinSet() else false) }

    // Keep appLockSet state in sync if it changes elsewhere
    DisposableEffect(sharedPrefs) {
        // Fires on a change to any key in the file, including this row's own write, and re-derives
        // the same condition as the initial state.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
             appLockSet.value = if (LockController.isEnabled()) PinManager(sharedPrefs).isPinSet() else false
        }
        sharedPrefs.registerOnSharedPreferenceChangeListener(listener)
        // Unregistering when the row leaves composition stops the preferences from calling back
        // into a discarded state object.
        onDispose {
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }

    val availableAndGated = hardwareAvailable && appLockSet.value
    // Read only once and not refreshed by the listener; a missing key counts as enabled.
    val enabled = remember { mutableStateOf(sharedPrefs.getBoolean("security_biometric_enabled", true)) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(text = "Biometric Unlock", style = MaterialTheme.typography.bodyLarge)
            // Hardware is checked first, so with no hardware the subtitle never mentions App Lock,
            // even when it is unset.
            val subtitle = when {
                !hardwareAvailable -> "No biometric hardware enrolled"
                !appLockSet.value -> "Enable App Lock first"
                else -> "Use fingerprint or face to unlock"
            }
            Text(
                text = subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Shows checked only when both stored and gated; e.g. stored true with hardware but no PIN
        // gives an unchecked, disabled switch, and the stored true is left unchanged.
        Switch(
            checked = enabled.value && availableAndGated,
            onCheckedChange = { value ->
                enabled.value = value
                sharedPrefs.edit().putBoolean("security_biometric_enabled", value).apply()
            },
            enabled = availableAndGated,
            colors = SwitchDefaults.colors(
                checkedThumbColor = MaterialTheme.colorScheme.primary,
                checkedTrackColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.4f)
            )
        )
    }
}
