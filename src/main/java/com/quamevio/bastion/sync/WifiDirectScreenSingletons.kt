/*
 * Holds the Wi-Fi Direct screen's fixed texts and button labels as private top-level composable
 * lambdas, each built once when the file loads and handed to slots elsewhere in this package. The
 * receiver type shows where each one fits: RowScope lambdas match button content slots, plain
 * no-argument lambdas match text slots, and the ColumnScope lambda fills a card. Only the gate
 * card does anything beyond drawing text, by calling NetworkGate.arm().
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
 * The RowScope receiver lets this be passed straight as a Button or TextButton content lambda.
 */
private val endSessionLabel: @Composable RowScope.() -> Unit = { Text("End session") }

private val endSessionConfirmText: @Composable () -> Unit = {
    Text("End session during a transfer?")
}

/**
 * Pairs with endSessionConfirmText as the body of the end-during-transfer confirmation.
 */
private val transferWarningText: @Composable () -> Unit = {
    Text(
        "Files are moving right now — ending the session cuts the transfer off " +
            "mid-file. The other device will report what it didn't get and can re-pull " +
            "the rest later.",
    )
}

private val endAnywayLabel: @Composable RowScope.() -> Unit = {
    Text("End anyway", color = MaterialTheme.colorScheme.primary)
}

private val keepGoingLabel: @Composable RowScope.() -> Unit = { Text("Keep going") }

/**
 * Nests its own padded Column, so the spacing and centering apply whatever the enclosing card's
 * column does.
 */
private val networkGateCardContent: @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "RF DARK — the network gate is closed.",
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            "Hosting or joining transmits. Arm the gate to go live.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
        // Tapping this arms the gate directly, with no confirmation step in this file.
        Button(
            onClick = { NetworkGate.arm() },
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
        ) { Text("Arm network gate") }
    }
}

/**
 * Repeats the card button's wording so another entry point reads the same.
 */
private val armGateLabel: @Composable RowScope.() -> Unit = { Text("Arm network gate") }

private val sameNetworkText: @Composable () -> Unit = { Text("Same network") }

private val wifiDirectText: @Composable () -> Unit = { Text("Wi-Fi Direct*") }

private val hostSessionLabel: @Composable RowScope.() -> Unit = { Text("Host a session") }

private val joinSessionLabel: @Composable RowScope.() -> Unit = { Text("Join a session") }

/**
 * Uses the primary color on the text itself, as endAnywayLabel does.
 */
private val connectByIpLabel: @Composable RowScope.() -> Unit = {
    Text("Connect by IP instead", color = MaterialTheme.colorScheme.primary)
}

private val hostIpText: @Composable () -> Unit = { Text("Host IP (shown on the host)") }

private val connectLabel: @Composable RowScope.() -> Unit = { Text("Connect") }

private val pullContentLabel: @Composable RowScope.() -> Unit = { Text("Pull content") }
