/*
 * Supplies gold-tinted pieces for an area selection: two close icons and a 14 sp label inviting
 * the user to highlight an area.
 */
package com.quamevio.bastion.library

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.quamevio.bastion.ui.theme.GoldLight

@Composable
internal fun ClearSelectionIcon() {
    Icon(
        Icons.Filled.Close,
        contentDescription = "Clear the selection",
        tint = GoldLight,
    )
}

@Composable
internal fun androidx.compose.foundation.layout.RowScope.HighlightAnAreaLabel() {
    // The label uses a fixed 14 sp size instead of the theme's typography.
    Text("Highlight an area", color = GoldLight, fontSize = 14.sp)
}

@Composable
internal fun CloseIcon() {
    Icon(
        Icons.Filled.Close,
        contentDescription = "Close",
        tint = GoldLight,
    )
}
