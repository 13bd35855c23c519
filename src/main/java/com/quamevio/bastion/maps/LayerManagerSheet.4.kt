/*
 * Shows a blocking progress dialog while a named layer converts, but only after the same non-null
 * name has stayed for 400 ms. A remembered flag is cleared and re-armed by an effect keyed on the
 * name.
 */
package com.quamevio.bastion.maps

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun ConvertingOverlayNotice(name: String?) {
    // Show the notice only if the overlay is still up after a short settle window, so a fast
    // conversion doesn't flash it for a frame.
    val show = remember { mutableStateOf(false) }
    // Each change of name cancels the running delay and starts a new one, so switching layers
    // restarts the wait.
    LaunchedEffect(name) {
        show.value = false
        if (name != null) {
            delay(400)
            show.value = true
        }
    }
    // Testing name here hides the dialog on the frame it becomes null, before the effect clears
    // the flag.
    if (name != null && show.value) {
        // The empty dismiss handler and button leave no way to close it; it goes away only when
        // name turns null.
        AlertDialog(
            onDismissRequest = {}, // not dismissible
            confirmButton = {},
            title = { Text("Converting layer") },
            text = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.padding(end = 16.dp))
                    Text("Copying \"$name\" into a drawing layer.")
                }
            },
        )
    }
}
