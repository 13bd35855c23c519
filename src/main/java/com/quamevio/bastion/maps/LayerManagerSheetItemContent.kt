/*
 * Renders one row of the layer manager's lazy list for a drawn annotation layer: a visibility
 * switch, the layer name with a line saying where it came from, move-up and move-down buttons, and
 * an overflow menu. The class holds the list and all callbacks, and invoke is called once per item
 * with its LazyItemScope and index. Every user action is forwarded to a callback or to shared
 * state rather than changing the layer here. Deletion is only requested: the menu writes the layer
 * into annotationDeleteTargetDelegate, and whoever observes that state decides what happens next.
 */
package com.quamevio.bastion.maps

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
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
import com.quamevio.bastion.core.ui.DragReorderState
import com.quamevio.bastion.core.ui.reorderableRow
import com.quamevio.bastion.database.AnnotationLayerEntity

internal class LayerManagerSheetItemContent(
    private val items: List<AnnotationLayerEntity>,
    private val reorder: DragReorderState,
    private val onToggleAnnotationVisible: (AnnotationLayerEntity, Boolean) -> Unit,
    private val onMoveAnnotationLayer: (AnnotationLayerEntity, Boolean) -> Unit,
    private val shownDrawn: List<AnnotationLayerEntity>,
    private val canDrawAnnotations: Boolean,
    private val onEditAnnotationLayer: (AnnotationLayerEntity) -> Unit,
    private val onInspectAnnotationLayer: (AnnotationLayerEntity) -> Unit,
    private val annotationDeleteTargetDelegate: MutableState<AnnotationLayerEntity?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // items[index] throws if the index is out of range, so the caller must pass an index that
        // is valid for items.
        val layer = items[index]
        // The drag key is built from the layer id rather than the position, so it stays with the
        // layer while rows move; a layer with id 7 gets "annotation-7".
        Row(
            modifier =
                scope
                    .reorderableRow(reorder, "annotation-${layer.id}")
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surfaceContainerLow)
                    .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The switch shows layer.visible and only reports the requested value, so it changes
            // only after the caller updates items. Keying remember on the callback and the layer
            // keeps the same lambda across recompositions until either of them changes.
            Switch(
                checked = layer.visible,
                onCheckedChange =
                    remember(onToggleAnnotationVisible, layer) {
                        { visible: Boolean -> onToggleAnnotationVisible(layer, visible) }
                    },
            )
            // weight(1f) gives the text column the leftover width, so the buttons and the menu
            // keep their natural size at the row's end.
            Column(
                modifier = Modifier.weight(1f).padding(start = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = layer.name,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium,
                )
                Text(
                    text =
                        when {
                            // The branch order makes alias win over authorCallsign: a layer with
                            // both shows "adopted from", and a layer with neither falls through to
                            // "drawn layer".
                            layer.alias != null -> "adopted from \"${layer.alias}\""
                            layer.authorCallsign != null -> "shared by ${layer.authorCallsign}"
                            else -> "drawn layer"
                        },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Passing true requests a move up; the button is disabled at index 0, the top row.
            IconButton(
                onClick = remember(onMoveAnnotationLayer, layer) { { onMoveAnnotationLayer(layer, true) } },
                enabled = index > 0,
            ) {
                Icon(Icons.Default.KeyboardArrowUp, contentDescription = "Move up")
            }
            // Passing false requests a move down, enabled while index < shownDrawn.lastIndex. For
            // example, with three shown layers (lastIndex 2), only rows 0 and 1 can move down. An
            // empty shownDrawn gives lastIndex -1, which disables the button on every row.
            IconButton(
                onClick = remember(onMoveAnnotationLayer, layer) { { onMoveAnnotationLayer(layer, false) } },
                enabled = index < shownDrawn.lastIndex,
            ) {
                Icon(Icons.Default.KeyboardArrowDown, contentDescription = "Move down")
            }
            RowMenu(
                buildList {
                    // The pin entry appears only when canDrawAnnotations is set, and the other two
                    // entries are always added, so the menu holds two or three lines.
                    if (canDrawAnnotations) {
                        add(
                            MenuLine(
                                "Add pins to layer",
                                onClick = remember(onEditAnnotationLayer, layer) { { onEditAnnotationLayer(layer) } },
                            ),
                        )
                    }
                    add(
                        MenuLine(
                            "View objects",
                            onClick = remember(onInspectAnnotationLayer, layer) { { onInspectAnnotationLayer(layer) } },
                        ),
                    )
                    // This entry calls no callback; it stores the layer in the shared state. Its
                    // remember is keyed only on layer.
                    add(
                        MenuLine(
                            "Delete layer",
                            true,
                            remember(layer) { { annotationDeleteTargetDelegate.value = layer } },
                        ),
                    )
                },
            )
        }
    }
}
