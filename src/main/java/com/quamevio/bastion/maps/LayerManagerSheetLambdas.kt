/*
 * Holds fixed pieces of Compose UI for managing map layers as top-level lambda values: labels,
 * icons, empty-state text, dialog messages and button contents. Each value is created once when
 * the file's class is initialized, so every caller passes the same instance. The receiver type on
 * each lambda fixes where it can be called: LazyItemScope lambdas only inside a lazy list item,
 * RowScope lambdas only inside a row such as a button's content slot, and plain lambdas in any
 * composable slot.
 */
package com.quamevio.bastion.maps

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.CenterFocusStrong
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Foundation
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The bottom padding of 6.dp separates the language shortcut from the item below it in the list.
 */
internal val mapLabelLanguageShortcutItem: @Composable LazyItemScope.() -> Unit = { MapLabelLanguageShortcut(Modifier.padding(bottom = 6.dp)) }

/**
 * Shown when there are no map packages; onSurfaceVariant gives the message a lower emphasis than
 * normal list text.
 */
internal val noMapPackagesText: @Composable LazyItemScope.() -> Unit = {
    Text(
        "No map packages. Import an MBTiles package to add a layer.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * The icon's contentDescription is null because the Text beside it already names the action; the
 * 4.dp end padding keeps the icon clear of that text.
 */
internal val addLayerButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Add, contentDescription = null, modifier = Modifier.padding(end = 4.dp))
    Text("Add layer")
}

/**
 * The second positional argument of Icon is its contentDescription, the label read out by
 * accessibility services.
 */
internal val moveUpIcon: @Composable () -> Unit = { Icon(Icons.Filled.ArrowUpward, "Move up") }

internal val moveDownIcon: @Composable () -> Unit = { Icon(Icons.Filled.ArrowDownward, "Move down") }

internal val addPinsIcon: @Composable () -> Unit = { Icon(Icons.Filled.Edit, "Add pins to layer") }

internal val viewObjectsIcon: @Composable () -> Unit = { Icon(Icons.Filled.Visibility, "View objects") }

internal val deleteLayerIcon: @Composable () -> Unit = { Icon(Icons.Filled.Delete, "Delete layer") }

internal val newAnnotationLayerTitle: @Composable () -> Unit = { Text("New annotation layer") }

internal val layerNameLabel: @Composable () -> Unit = { Text("Layer name") }

internal val createAndDrawButton: @Composable RowScope.() -> Unit = { Text("Create & draw") }

internal val cancelButton1: @Composable RowScope.() -> Unit = { Text("Cancel") }

/**
 * Same content as cancelButton1, but held in its own value, so it is a separate lambda instance.
 */
internal val cancelButton2: @Composable RowScope.() -> Unit = { Text("Cancel") }

internal val convertToDrawingQuestion: @Composable () -> Unit = { Text("Convert to a drawing layer?") }

internal val convertButton: @Composable RowScope.() -> Unit = { Text("Convert") }

internal val cancelButton3: @Composable RowScope.() -> Unit = { Text("Cancel") }

internal val removeMapDescription: @Composable () -> Unit = {
    Text("Removes this map from this device. If it came from a sync, your next sync downloads it again.")
}

/**
 * The error colour marks the button as destructive, unlike the plain Cancel next to it.
 */
internal val deleteButton1: @Composable RowScope.() -> Unit = {
    Text("Delete", color = MaterialTheme.colorScheme.error)
}

internal val cancelButton4: @Composable RowScope.() -> Unit = { Text("Cancel") }

/**
 * Unlike removeMapDescription, this text gives no note about a later sync restoring the layer.
 */
internal val removeDrawnLayerDescription: @Composable () -> Unit = {
    Text("Removes this drawn layer and everything on it from this device.")
}

internal val deleteButton2: @Composable RowScope.() -> Unit = {
    Text("Delete", color = MaterialTheme.colorScheme.error)
}

internal val cancelButton5: @Composable RowScope.() -> Unit = { Text("Cancel") }

internal val reasonRecordedLabel: @Composable () -> Unit = { Text("Reason (recorded)") }

/**
 * Recall uses the error colour, in the same way as the Delete buttons.
 */
internal val recallButton: @Composable RowScope.() -> Unit = {
    Text("Recall", color = MaterialTheme.colorScheme.error)
}

internal val cancelButton6: @Composable RowScope.() -> Unit = { Text("Cancel") }

internal val convertToDrawingLayerButton: @Composable RowScope.() -> Unit = {
    Text("Convert to drawing layer", style = MaterialTheme.typography.bodySmall)
}

internal val unlockButton: @Composable RowScope.() -> Unit = { Text("Unlock") }

internal val goToAreaIcon: @Composable () -> Unit = { Icon(Icons.Filled.CenterFocusStrong, "Go to area") }

/**
 * Same icon and label as moveUpIcon, held as a separate instance.
 */
internal val moveUpIcon2: @Composable () -> Unit = { Icon(Icons.Filled.ArrowUpward, "Move up") }

internal val moveDownIcon2: @Composable () -> Unit = { Icon(Icons.Filled.ArrowDownward, "Move down") }

internal val useAsBaseIcon: @Composable () -> Unit = { Icon(Icons.Filled.Foundation, "Use as base") }

/**
 * The error tint makes this icon match the error-coloured Recall button.
 */
internal val recallFromUnitIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Block, "Recall from unit", tint = MaterialTheme.colorScheme.error)
}

internal val deleteIcon: @Composable () -> Unit = { Icon(Icons.Filled.Delete, "Delete") }

/**
 * Emits no UI, so passing it fills a composable parameter while drawing nothing.
 */
internal val emptyContent: @Composable () -> Unit = {}

/**
 * The ellipsis is one Unicode character, not three dots.
 */
internal val convertingText: @Composable () -> Unit = { Text("Converting…") }
