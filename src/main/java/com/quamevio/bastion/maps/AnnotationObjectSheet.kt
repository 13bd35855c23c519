/*
 * Compose bottom sheets for browsing the annotations of one map layer and for acting on a single
 * annotation. AnnotationObjectSheet lists a layer's annotations through the shared private
 * AnnotationObjectRow, giving each row its own PinControl. AnnotationDetailSheet reuses the same
 * row, with no click handler, as its header. Neither sheet holds data state: every pin, edit,
 * move, send, export and delete action goes up through callbacks, and the only local state is
 * whether a pin-options dropdown is open. Pinning always goes through a two-choice menu whose
 * Boolean tells the caller whether to pin for all profiles, while unpinning fires at once.
 */
package com.quamevio.bastion.maps

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quamevio.bastion.R
import com.quamevio.bastion.database.AnnotationEntity
import com.quamevio.bastion.maps.model.CoordinateFormat
import com.quamevio.bastion.ui.theme.CategorySwatch

/**
 * Layer "objects" browser — every annotation in the layer as a row
 * (icon, note, type, coordinates), plus layer-level actions (pin, send
 * the layer to ATAK, export the layer).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AnnotationObjectSheet(
    layerName: String,
    objects: List<AnnotationEntity>,
    coordinateFormat: CoordinateFormat,
    isLayerPinned: Boolean,
    onPinLayer: (Boolean) -> Unit,
    onUnpinLayer: () -> Unit,
    pinnedAnnotationIds: Set<String>,
    onPinAnnotation: (String, Boolean) -> Unit,
    onUnpinAnnotation: (String) -> Unit,
    onSelect: (AnnotationEntity) -> Unit,
    onSendLayerToAtak: () -> Unit,
    onExportLayer: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Dismissal by swipe or scrim tap is reported through onDismiss; the caller decides when the
    // sheet leaves composition.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp),
        ) {
            // The title takes weight 1f, so the layer pin control stays at the trailing edge
            // however long the layer name is.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
            ) {
                // The count is objects.size as passed in, so a layer "Roads" with 3 annotations
                // reads "Roads · OBJECTS (3)".
                Text(
                    "$layerName \u00b7 OBJECTS (${objects.size})",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.weight(1f),
                )
                // Layer pinning uses the same menu flow as row pinning, and onPinLayer receives
                // true only for "all profiles".
                PinControl(
                    isPinned = isLayerPinned,
                    onPin = onPinLayer,
                    onUnpin = onUnpinLayer,
                )
            }

            // With no objects, the send and export buttons are hidden as well, but the header pin
            // control stays available.
            if (objects.isEmpty()) {
                Text(
                    "No objects in this layer yet. Open the viewer and tap the map to add some.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                // Both buttons take equal weight and single-line labels, so they split the width
                // evenly instead of wrapping.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                ) {
                    OutlinedButton(onClick = onSendLayerToAtak, modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.hazard_pin_send_to_atak), maxLines = 1)
                    }
                    OutlinedButton(onClick = onExportLayer, modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.annotation_layer_export), maxLines = 1)
                    }
                }
                LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Keying by id keeps each row's composition, including its PinControl menu
                    // state, with the same annotation when the list changes. Ids must be unique in
                    // the list, or LazyColumn throws. The pin lambdas capture annotation.id, so
                    // PinControl never needs to know which annotation it serves.
                    items(objects, key = { it.id }) { annotation ->
                        AnnotationObjectRow(
                            annotation = annotation,
                            coordinateFormat = coordinateFormat,
                            onClick = { onSelect(annotation) },
                            trailing = {
                                PinControl(
                                    isPinned = annotation.id in pinnedAnnotationIds,
                                    onPin = { onPinAnnotation(annotation.id, it) },
                                    onUnpin = { onUnpinAnnotation(annotation.id) },
                                )
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Details of a single annotation with pin, edit, move, send and delete actions.
 * Moving and the send-to cluster are offered only for point pins.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AnnotationDetailSheet(
    annotation: AnnotationEntity,
    coordinateFormat: CoordinateFormat,
    isPinned: Boolean,
    onPin: (Boolean) -> Unit,
    onUnpin: () -> Unit,
    onSendToAtak: () -> Unit,
    onEdit: () -> Unit,
    onMove: (MoveMode) -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    // centerPoint returns a nullable pair that is read as latitude, longitude. When it is null,
    // the move button and the send-to cluster are left out.
    val center = AnnotationOverlay.centerPoint(annotation.geometryJson)
    // The type must match the exact uppercase token "PIN". Any other type, or a differently cased
    // one, loses the move and send-to options.
    val isPin = annotation.type == "PIN"
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                "ANNOTATION",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleSmall,
            )
            // onClick = null makes the header row inert. Its empty default trailing slot means no
            // row pin icon, since the full-width pin button below takes that role.
            AnnotationObjectRow(
                annotation = annotation,
                coordinateFormat = coordinateFormat,
                onClick = null,
            )
            // The Box anchors the dropdown to the button, so the menu opens at the button's
            // position.
            Box {
                // menuOpen survives recomposition only while this sheet stays composed, and it
                // starts as false each time the sheet opens.
                var menuOpen by remember { mutableStateOf(false) }
                // When pinned, one tap unpins with no confirmation. When unpinned, the tap only
                // opens the menu, and pinning happens when an item is chosen.
                OutlinedButton(
                    onClick = {
                        if (isPinned) onUnpin() else menuOpen = true
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Icon(
                        imageVector = if (isPinned) Icons.Filled.PushPin else Icons.Outlined.PushPin,
                        contentDescription = null,
                    )
                    // The leading space separates the label from the icon, because no Spacer sits
                    // between them.
                    Text(if (isPinned) " Unpin from Emergency" else " Pin to Emergency")
                }
                // Each item closes the menu before calling onPin, so the menu collapses even if
                // the caller flips isPinned in the same pass.
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    DropdownMenuItem(
                        text = { Text("Pin to Emergency (this profile)") },
                        onClick = {
                            menuOpen = false
                            onPin(false)
                        },
                    )
                    // This item passes true to onPin (all profiles); the item above passes false.
                    DropdownMenuItem(
                        text = { Text("Pin to Emergency (all profiles)") },
                        onClick = {
                            menuOpen = false
                            onPin(true)
                        },
                    )
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                OutlinedButton(onClick = onEdit, modifier = Modifier.weight(1f)) {
                    Text("Edit")
                }
                // Move is offered only for point pins with a resolvable center. Without it, Edit's
                // weight lets it fill the whole row.
                if (isPin && center != null) {
                    MoveMenuButton(onMove, Modifier.weight(1f))
                }
            }
            // Unlike move and send-to, sending is offered for every annotation type.
            OutlinedButton(onClick = onSendToAtak, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.hazard_pin_send_to_atak))
            }
            if (isPin && center != null) {
                // Empty or whitespace-only notes fall back to "Annotation", so the send-to targets
                // always get a non-empty label.
                val label = annotation.notes.ifBlank { "Annotation" }
                Text(
                    "SEND TO",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelSmall,
                )
                // center.first and center.second are passed in latitude, longitude order, the same
                // order AnnotationObjectRow destructures.
                SendToCluster(center.first, center.second, label, coordinateFormat)
            }
            // onDelete is called straight away, and any confirmation is left to the caller.
            TextButton(onClick = onDelete) {
                Text("Delete")
            }
        }
    }
}

/**
 * Builds the row layout shared by both sheets: an icon box, the note and a type/coordinate line,
 * then an optional trailing slot.
 */
@Composable
private fun AnnotationObjectRow(
    annotation: AnnotationEntity,
    coordinateFormat: CoordinateFormat,
    onClick: (() -> Unit)?,
    trailing: @Composable () -> Unit = {},
) {
    // The colour token resolves through CategorySwatch. An unmatched token falls back to the
    // theme's onSurface colour instead of failing.
    val tint = CategorySwatch.fromToken(annotation.colorToken)?.color
        ?: MaterialTheme.colorScheme.onSurface
    // The center is formatted in the caller's chosen CoordinateFormat. When no center point is
    // found, the row shows a dash.
    val coordinates = AnnotationOverlay.centerPoint(annotation.geometryJson)
        ?.let { (lat, lon) -> CoordinateConverter.format(lat, lon, coordinateFormat) }
        ?: "\u2014"
    // Type token shown capitalised, e.g. "PIN" -> "Pin".
    val typeLabel = annotation.type.lowercase().replaceFirstChar { it.uppercase() }
    // The clickable modifier is applied before the vertical padding, so the touch target and
    // ripple cover the padding too.
    val clickModifier = if (onClick != null) Modifier.clickable { onClick() } else Modifier
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .then(clickModifier)
            .padding(vertical = 8.dp),
    ) {
        // A fixed 32dp box around the 24dp icon keeps the text column aligned across rows.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier.size(32.dp),
        ) {
            // fromToken is used without a null check, so it yields an icon for any token. The type
            // label doubles as the accessibility description.
            Icon(
                painter = painterResource(AnnotationIcon.fromToken(annotation.icon).res),
                contentDescription = typeLabel,
                modifier = Modifier.size(24.dp),
                tint = tint,
            )
        }
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 12.dp),
        ) {
            // isBlank treats whitespace-only notes as missing and shows the italic placeholder
            // instead.
            if (annotation.notes.isBlank()) {
                Text(
                    "(no note)",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontStyle = FontStyle.Italic,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                Text(
                    annotation.notes,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // This line joins the type and coordinates, for example "Pin · " followed by the
            // formatted position.
            Text(
                "$typeLabel \u00b7 $coordinates",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The trailing content comes after the weighted column, so it keeps its natural width at
        // the end of the row.
        trailing()
    }
}

/** Pin toggle: unpins directly when pinned, otherwise opens a menu of pin options. */
@Composable
private fun PinControl(
    isPinned: Boolean,
    onPin: (Boolean) -> Unit,
    onUnpin: () -> Unit,
) {
    // Gives the same pin and unpin behaviour as the detail sheet's button, in icon form for the
    // header and list rows.
    Box {
        // Each PinControl keeps its own menuOpen, so opening one row's menu leaves the others
        // closed.
        var menuOpen by remember { mutableStateOf(false) }
        IconButton(onClick = {
            if (isPinned) onUnpin() else menuOpen = true
        }) {
            // A filled icon in the primary colour marks the pinned state. The content description
            // names the action a tap will perform.
            Icon(
                imageVector = if (isPinned) Icons.Filled.PushPin else Icons.Outlined.PushPin,
                contentDescription = if (isPinned) "Unpin from Emergency" else "Pin to Emergency",
                tint = if (isPinned) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            // "This profile" passes false to onPin; "all profiles" passes true.
            DropdownMenuItem(
                text = { Text("Pin to Emergency (this profile)") },
                onClick = {
                    menuOpen = false
                    onPin(false)
                },
            )
            DropdownMenuItem(
                text = { Text("Pin to Emergency (all profiles)") },
                onClick = {
                    menuOpen = false
                    onPin(true)
                },
            )
        }
    }
}
