/*
 * Holds fixed pieces of Compose UI content as top-level values: button labels, the title and body
 * of a confirmation for ending a session mid-transfer, transport and IP-connect labels, and a
 * panel shown while the network gate is closed. Each value takes no parameters and reads only
 * theme colors and typography, so one instance can be passed wherever a screen needs that content.
 * Only the gate panel acts, by calling NetworkGate.arm().
 */
package com.quamevio.bastion.sync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.quamevio.bastion.core.network.NetworkGate

/**
 * The RowScope receiver matches the content slot of Material3 buttons, so these labels plug
 * straight into Button or TextButton.
 */
internal val `lambda-1`: @Composable (RowScope.() -> Unit) = { Text("End session") }

/**
 * No receiver here, so the title and body fit dialog slots typed () -> Unit.
 */
internal val `lambda-2`: @Composable (() -> Unit) = { Text("End session during a transfer?") }

internal val `lambda-3`: @Composable (() -> Unit) = { Text("Files are moving right now — ending the session cuts the transfer off mid-file. The other device will report what it didn't get and can re-pull the rest later.") }

/**
 * The confirming choice is tinted primary, which sets it apart from the plain "Keep going" label.
 */
internal val `lambda-4`: @Composable (RowScope.() -> Unit) = { Text(text = "End anyway", color = MaterialTheme.colorScheme.primary) }

internal val `lambda-5`: @Composable (RowScope.() -> Unit) = { Text("Keep going") }

internal val `lambda-6`: @Composable (RowScope.() -> Unit) = { Text("Arm network gate") }

/**
 * Stacks two centered lines and a button with 8dp gaps inside 16dp padding.
 */
internal val `lambda-7`: @Composable (ColumnScope.() -> Unit) = {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.padding(16.dp),
    ) {
        Text(
            text = "RF DARK — the network gate is closed.",
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
        Text(
            text = "Hosting or joining transmits. Arm the gate to go live.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
        // Calls NetworkGate.arm() directly and takes its label from lambda-6, so changing that
        // value changes this button too.
        Button(
            onClick = { NetworkGate.arm() },
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
            content = `lambda-6`,
        )
    }
}

internal val `lambda-8`: @Composable (() -> Unit) = { Text("Same network") }

internal val `lambda-9`: @Composable (() -> Unit) = { Text("Wi-Fi Direct*") }

internal val `lambda-10`: @Composable (RowScope.() -> Unit) = { Text("Host a session") }

internal val `lambda-11`: @Composable (RowScope.() -> Unit) = { Text("Join a session") }

internal val `lambda-12`: @Composable (RowScope.() -> Unit) = { Text(text = "Connect by IP instead", color = MaterialTheme.colorScheme.primary) }

/**
 * Has no receiver, so it fits label slots typed () -> Unit, such as a text field label.
 */
internal val `lambda-13`: @Composable (() -> Unit) = { Text("Host IP (shown on the host)") }

internal val `lambda-14`: @Composable (RowScope.() -> Unit) = { Text("Connect") }

internal val `lambda-15`: @Composable (RowScope.() -> Unit) = { Text("Pull content") }
