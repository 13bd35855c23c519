/*
 * Holds fixed composable lambdas for the loadout editor's icons, labels and button contents as
 * properties of one object, so each lambda is built once and reused on every composition. Colors
 * come from MaterialTheme when a lambda runs, so they follow the theme at the call site.
 */
package com.quamevio.bastion.tools

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Label
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsLoadoutEditorScreenKt {
    /**
     * Accessibility services announce "Back" for this icon-only content.
     */
    val backIcon: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = MaterialTheme.colorScheme.primary) }

    /**
     * The RowScope receiver means this can only run where a RowScope is in scope, such as a
     * button's content slot.
     */
    val deleteButtonContent: @Composable RowScope.() -> Unit = { Text(text = "DELETE", color = MaterialTheme.colorScheme.error) }

    val loadoutNameLabel: @Composable () -> Unit = { Text(text = "Loadout name") }

    val tiedToProfileLabel: @Composable () -> Unit = { Text(text = "Tied to profile") }

    val allProfilesLabel: @Composable () -> Unit = { Text(text = "All profiles") }

    val customLabelLabel: @Composable () -> Unit = { Text(text = "Custom label (blank = system label)") }

    val aorTagLabel: @Composable () -> Unit = { Text(text = "AOR tag") }

    /**
     * The null description marks the icon as decorative. The zero-height spacer takes no room, so
     * the gap before the words comes from the text's two leading spaces.
     */
    val editCategoriesContent: @Composable RowScope.() -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.Label, contentDescription = null, tint = MaterialTheme.colorScheme.primary) ; Spacer(modifier = Modifier.height(0.dp)) ; Text(text = "  Edit categories (primary + secondary)", color = MaterialTheme.colorScheme.primary) }

    val removeFromLoadoutContent: @Composable RowScope.() -> Unit = { Text(text = "Remove from loadout", color = MaterialTheme.colorScheme.error) }
}
