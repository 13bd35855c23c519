/*
 * Composables that emit fixed English labels for a waypoint detail sheet; the RowScope extensions
 * can only be called from a Row-scoped lambda, such as a Material button's content.
 */
package com.quamevio.bastion.maps

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun WaypointTitleText() {
    Text("Title")
}

@Composable
fun WaypointNotesText() {
    Text("Notes")
}

@Composable
fun RowScope.CancelButtonLabel() {
    Text("Cancel")
}

@Composable
fun RowScope.SaveWaypointButtonLabel() {
    Text("Save waypoint")
}

@Composable
fun RowScope.SaveChangesButtonLabel() {
    Text("Save changes")
}

@Composable
fun PinToEmergencyThisProfileText() {
    Text("Pin to Emergency (this profile)")
}

@Composable
fun PinToEmergencyAllProfilesText() {
    Text("Pin to Emergency (all profiles)")
}

@Composable
fun RowScope.SendToAtakButtonLabel() {
    Text("Send to ATAK")
}

@Composable
fun RowScope.DeleteWaypointButtonLabel() {
    // With a null contentDescription, screen readers take the label from the Text that follows;
    // that Text's leading space keeps it apart from the icon.
    Icon(Icons.Filled.Delete, contentDescription = null)
    Text(" Delete waypoint")
}
