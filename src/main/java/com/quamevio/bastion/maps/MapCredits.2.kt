package com.quamevio.bastion.maps

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quamevio.bastion.R

@Composable
fun MapCreditsDialog(credits: List<MapCredits.Credit>, onDismiss: () -> Unit) {
    // The close button and an outside tap both call onDismiss, so the caller owns whether the
    // dialog is shown.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_close)) }
        },
        title = { Text("Map credits") },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                // Identical credits are listed only once.
                credits.map { it.full }.distinct().forEach { line ->
                    Text(line, style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(bottom = 10.dp))
                }
                // This note always follows the list, even when credits is empty.
                Text(
                    "Every installed map's credits: Settings \u2192 Licenses.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    )
}

/*
 * Lists the credit each installed map pack carries, loaded asynchronously.
 */
@Composable
fun MapDataCreditsSection() {
    val context = LocalContext.current
    // With no keys, produceState loads only once while this section stays composed. Until
    // installed() returns, the list is empty, so the message below also shows during loading.
    val mapCredits by produceState(initialValue = emptyList<MapCredits.PackCredit>()) {
        value = MapCredits.installed(context)
    }
    if (mapCredits.isEmpty()) {
        Text("No installed maps carry credits.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    mapCredits.forEach { credit ->
        Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
            Text(credit.name, color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyLarge)
            // Details are optional. When null, no line is drawn and the full credit follows the
            // name directly.
            credit.details?.let {
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
            }
            Text(credit.full, color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodySmall)
        }
    }
}
