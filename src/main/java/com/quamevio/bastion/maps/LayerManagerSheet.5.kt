/*
 * Shows a per-row overflow menu: tapping the ⋮ button sets local state that opens a dropdown of
 * MenuLine entries. Each entry is coloured by its danger flag and runs its action when tapped.
 */
package com.quamevio.bastion.maps

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Overflow menu anchored to a ⋮ button; with no lines, a same-sized spacer keeps the layout. */
@Composable
private fun RowMenu(lines: List<MenuLine>) {
    // Each RowMenu call site keeps its own open flag, held across recompositions by remember.
    var open by remember { mutableStateOf(false) }
    Box {
        // With an empty list there is no button, so nothing can set open to true and the dropdown
        // below stays hidden.
        if (lines.isEmpty()) Spacer(Modifier.size(48.dp)) else {
            IconButton(onClick = { open = true }) {
                Icon(Icons.Default.MoreVert, contentDescription = "Layer options")
            }
        }
        // Dismissing by tapping outside or pressing back only closes the menu; no action runs.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            for (it in lines) {
                // Danger lines use the theme's error colour; a tap closes the menu before it runs
                // that line's action.
                DropdownMenuItem(
                    text = {
                        Text(
                            it.label,
                            color = if (it.danger) MaterialTheme.colorScheme.error
                                else MaterialTheme.colorScheme.onSurface,
                        )
                    },
                    onClick = {
                        open = false
                        it.action()
                    },
                )
            }
        }
    }
}
