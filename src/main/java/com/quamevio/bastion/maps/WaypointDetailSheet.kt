/*
 * Shows a modal bottom sheet for naming and annotating a waypoint, either one already stored or a
 * position that has not been saved yet. Title and notes live in local state keyed to the target.
 * They are compared with the stored values to get a dirty flag, and that flag and a save action go
 * to an unsaved-changes guard whose results supply the sheet state, the sheet properties and a
 * SheetBack call placed first in the content. Every user action is reported through the caller's
 * callbacks, and nothing is stored here. A private helper lists the position in each coordinate
 * format.
 */
package com.quamevio.bastion.maps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quamevio.bastion.database.WaypointEntity
import com.quamevio.bastion.maps.model.CoordinateFormat
import com.quamevio.bastion.ui.SheetBack
import com.quamevio.bastion.ui.rememberGuardedSheetState
import com.quamevio.bastion.ui.rememberUnsavedGuard
import com.quamevio.bastion.ui.sheetProperties
import com.quamevio.bastion.ui.theme.ForestGreen
import com.quamevio.bastion.ui.theme.OnGoldDark

/**
 * Bottom sheet for creating or editing a waypoint. [target] either holds
 * an existing [WaypointEntity] (edit mode: save, move, pin/unpin, open in
 * ATAK, send to, delete) or coordinates for a not-yet-saved waypoint
 * (create mode: cancel or create).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WaypointDetailSheet(
    target: WaypointTarget,
    onDismiss: () -> Unit,
    onCreate: (title: String, notes: String) -> Unit,
    onUpdate: (waypoint: WaypointEntity, title: String, notes: String) -> Unit,
    isPinned: Boolean,
    onPin: (waypoint: WaypointEntity, global: Boolean) -> Unit,
    onUnpin: (waypoint: WaypointEntity) -> Unit,
    onDelete: (waypoint: WaypointEntity) -> Unit,
    onLaunchAtak: (lat: Double, lng: Double, title: String, notes: String) -> Unit,
    coordinateFormat: CoordinateFormat,
    onMove: (waypoint: WaypointEntity, mode: MoveMode) -> Unit = { _, _ -> },
) {
    // This is null exactly for Create targets, and the rest of the function branches on that null
    // check rather than on the target's type.
    val waypoint = (target as? WaypointTarget.View)?.waypoint
    // Keying on target resets the fields whenever the sheet is pointed at another waypoint or
    // position; without the key, text typed for the previous target would carry over. Create mode
    // starts from empty strings.
    var title by remember(target) { mutableStateOf(waypoint?.title ?: "") }
    var notes by remember(target) { mutableStateOf(waypoint?.notes ?: "") }
    // Both modes get their position from the target, so the readout, ATAK launch and send-to
    // cluster all use the same coordinates.
    val lat = when (target) {
        is WaypointTarget.Create -> target.lat
        is WaypointTarget.View -> target.waypoint.lat
    }
    val lng = when (target) {
        is WaypointTarget.Create -> target.lng
        is WaypointTarget.View -> target.waypoint.lng
    }
    // Create mode: any non-blank input is dirty. Edit mode: title or notes
    // differ from the saved waypoint.
    val dirty = if (waypoint == null) {
        title.isNotBlank() || notes.isNotBlank()
    } else {
        // Plain equality makes whitespace-only edits dirty here. For example, "Camp" changed to
        // "Camp " counts as an edit, whereas in create mode a title of "   " stays clean because
        // of isNotBlank.
        title != waypoint.title || notes != waypoint.notes
    }
    // Handed to the guard as its save action.
    val save: () -> Unit = {
        if (waypoint == null) onCreate(title, notes) else onUpdate(waypoint, title, notes)
    }
    // dirty and save are rebuilt on every recomposition, so each call hands the guard the current
    // flag and a closure over the current title and notes.
    val guard = rememberUnsavedGuard(dirty, save, onDismiss)
    val sheetState = rememberGuardedSheetState(guard)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        properties = guard.sheetProperties(),
    ) {
        guard.SheetBack()
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                if (waypoint == null) "NEW WAYPOINT" else "WAYPOINT",
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.primary,
            )
            CoordinateReadout(lat, lng)
            OutlinedTextField(
                value = title,
                onValueChange = { title = it },
                label = { Text("Title") },
                modifier = Modifier.fillMaxWidth(),
                supportingText = waypoint?.alias?.let {
                    { Text("Adopted from HQ — formerly \"$it\"") }
                },
                singleLine = true,
            )
            OutlinedTextField(
                value = notes,
                onValueChange = { notes = it },
                label = { Text("Notes") },
                modifier = Modifier.fillMaxWidth(),
            )
            if (waypoint == null) {
                // Create mode: Create commits and closes the sheet; there is
                // no pin/delete/open-in-ATAK until the row actually exists.
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Cancel routes the exit through the guard instead of calling onDismiss
                    // directly, so typed but uncreated input is subject to the guard's handling.
                    TextButton(onClick = { guard.leave(onDismiss) }) { Text("Cancel") }
                    Button(
                        onClick = {
                            onCreate(title, notes)
                            onDismiss()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.primary,
                            contentColor = OnGoldDark,
                        ),
                    ) { Text("Create") }
                }
            } else {
                // Save always calls onUpdate, even when nothing changed, and then closes the
                // sheet.
                Button(
                    onClick = {
                        onUpdate(waypoint, title, notes)
                        onDismiss()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor = OnGoldDark,
                    ),
                ) { Text("Save Changes") }

                // Only the waypoint and the picked mode are reported. With the default onMove the
                // pick does nothing, and the sheet stays open.
                MoveMenuButton(onPick = { onMove(waypoint, it) }, modifier = Modifier.fillMaxWidth())

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // This state is remembered without a key, so the menu starts closed each time
                    // this branch enters composition.
                    val pinMenuExpanded = remember { mutableStateOf(false) }
                    Box(modifier = Modifier.weight(1f)) {
                        OutlinedButton(
                            onClick = {
                                if (isPinned) onUnpin(waypoint)
                                else pinMenuExpanded.value = true
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Icon(Icons.Filled.PushPin, null)
                            Text(if (isPinned) " Unpin" else " Pin")
                        }
                        DropdownMenu(
                            expanded = pinMenuExpanded.value,
                            onDismissRequest = { pinMenuExpanded.value = false },
                        ) {
                            // "This profile" passes global = false and "all profiles" passes true,
                            // and each item closes the menu before calling onPin.
                            DropdownMenuItem(
                                text = { PinToEmergencyThisProfileText() },
                                onClick = {
                                    pinMenuExpanded.value = false
                                    onPin(waypoint, false)
                                },
                            )
                            DropdownMenuItem(
                                text = { PinToEmergencyAllProfilesText() },
                                onClick = {
                                    pinMenuExpanded.value = false
                                    onPin(waypoint, true)
                                },
                            )
                        }
                    }
                    OutlinedButton(
                        onClick = {
                            onLaunchAtak(lat, lng, waypoint.title, waypoint.notes)
                        },
                        modifier = Modifier
                            .weight(1f)
                            .semantics { testTag = "open_in_atak_button" },
                    ) {
                        Icon(Icons.Filled.OpenInNew, null, modifier = Modifier.size(16.dp))
                        Text(" Open in ATAK", fontSize = 11.sp, maxLines = 1)
                    }
                }
                Text(
                    "SEND TO",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                )
                // Like the ATAK button, the label is the stored title, so unsaved title edits are
                // not sent.
                SendToCluster(
                    lat = lat,
                    lng = lng,
                    label = waypoint.title,
                    coordinateFormat = coordinateFormat,
                )
                // Delete reports the waypoint and closes at once, with no confirmation and without
                // the guard, so any pending edits are dropped along with it.
                TextButton(onClick = {
                    onDelete(waypoint)
                    onDismiss()
                }) { Text("Delete") }
            }
        }
    }
}

/** The target's coordinates in every [CoordinateFormat], shown up front so
 *  the user can verify the position before acting.
 */
@Composable
private fun CoordinateReadout(lat: Double, lng: Double) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = ForestGreen.copy(alpha = 0.25f),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // One row is shown per CoordinateFormat entry, in declaration order.
            CoordinateFormat.entries.forEach { format ->
                Text(
                    // Pad the format names so the monospace readouts line up.
                    text = "${format.name.padEnd(4)}  " +
                        CoordinateConverter.format(lat, lng, format),
                    style = MaterialTheme.typography.bodySmall,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
    }
}
