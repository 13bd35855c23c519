/*
 * Renders one annotation layer as a horizontal row with a visibility switch, the layer name above
 * a line saying where the layer came from, and icon buttons to move, edit, inspect and delete it.
 * The row keeps no state of its own. Each control passes the layer to a callback from the caller,
 * except delete, which writes the layer into the shared annotationDeleteTarget state. The move
 * buttons are enabled from the layer's index in annotationLayers, and the edit button appears only
 * when canDrawAnnotations is true.
 */
package com.quamevio.bastion.maps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quamevio.bastion.database.AnnotationLayerEntity

/**
 * The index should be this layer's position in annotationLayers, because it is used only to decide
 * which move buttons are enabled.
 */
@Composable
internal fun AnnotationLayerRow(
    annotationLayer: AnnotationLayerEntity,
    index: Int,
    annotationLayers: List<AnnotationLayerEntity>,
    onToggleAnnotationVisible: (AnnotationLayerEntity, Boolean) -> Unit,
    onEditAnnotationLayer: (AnnotationLayerEntity) -> Unit,
    onInspectAnnotationLayer: (AnnotationLayerEntity) -> Unit,
    onMoveAnnotationLayer: (AnnotationLayerEntity, Boolean) -> Unit,
    annotationDeleteTarget: MutableState<AnnotationLayerEntity?>,
    canDrawAnnotations: Boolean
) {
    // An alias takes precedence over authorCallsign. A layer that has both an alias and a callsign
    // is labelled "adopted from" with the alias, and the callsign is not shown.
    val originLabel = when {
        annotationLayer.alias != null -> "adopted from \"${annotationLayer.alias}\""
        annotationLayer.authorCallsign != null -> "shared by ${annotationLayer.authorCallsign}"
        else -> "drawn layer"
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The switch shows the stored visible flag and does not flip on its own. It only reports
        // the requested value, so it changes only when the caller passes an updated entity.
        Switch(
            checked = annotationLayer.visible,
            onCheckedChange = remember(onToggleAnnotationVisible, annotationLayer) {
                { visible: Boolean -> onToggleAnnotationVisible(annotationLayer, visible) }
            }
        )

        // The weight(1f) modifier lets the text column take all leftover width, which pushes the
        // buttons to the row's end.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = annotationLayer.name,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium
            )
            Text(
                text = originLabel,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        // Each click lambda is remembered with its callback and layer as keys, so a new lambda is
        // built only when one of them changes. Moving up is disabled for the first layer, at index
        // 0.
        IconButton(
            onClick = remember(onMoveAnnotationLayer, annotationLayer) {
                { onMoveAnnotationLayer(annotationLayer, true) }
            },
            enabled = index > 0
        ) {
            Icon(Icons.Filled.ArrowUpward, contentDescription = "Move layer up")
        }
        // Moving down is disabled at lastIndex, which is index 2 in a three-layer list. In a
        // one-layer list both move buttons are disabled.
        IconButton(
            onClick = remember(onMoveAnnotationLayer, annotationLayer) {
                { onMoveAnnotationLayer(annotationLayer, false) }
            },
            enabled = index < annotationLayers.lastIndex
        ) {
            Icon(Icons.Filled.ArrowDownward, contentDescription = "Move layer down")
        }
        // Editing is only offered when annotations can be drawn.
        if (canDrawAnnotations) {
            IconButton(
                onClick = remember(onEditAnnotationLayer, annotationLayer) {
                    { onEditAnnotationLayer(annotationLayer) }
                }
            ) {
                Icon(Icons.Filled.Edit, contentDescription = "Edit annotation layer")
            }
        }
        IconButton(
            onClick = remember(onInspectAnnotationLayer, annotationLayer) {
                { onInspectAnnotationLayer(annotationLayer) }
            }
        ) {
            Icon(Icons.Filled.Info, contentDescription = "Inspect annotation layer")
        }
        // This button does not delete anything. It stores the layer in annotationDeleteTarget, for
        // whatever code observes that state to act on.
        IconButton(
            onClick = remember(annotationLayer) {
                { annotationDeleteTarget.value = annotationLayer }
            }
        ) {
            Icon(Icons.Filled.Warning, contentDescription = "Delete annotation layer")
        }
    }
}
