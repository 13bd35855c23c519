/*
 * Renders the body of a layer-manager sheet as two tabs, one listing overlay map layers and one
 * listing annotation layers, with each list reorderable by dragging. The chosen tab is kept in a
 * process-wide singleton, so reopening the sheet restores it. A single lazy list and one
 * drag-reorder state serve both tabs. Rows are drawn by mapLayerItem and annotationLayerItem, and
 * user actions are passed straight to the caller's callbacks and MutableState holders. When a drag
 * ends, the new order goes back as a list of plain ids through onMapOrderChanged or
 * onAnnotationOrderChanged.
 */
package com.quamevio.bastion.maps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.quamevio.bastion.core.ui.dragToReorder
import com.quamevio.bastion.core.ui.rememberDragReorderState
import com.quamevio.bastion.database.AnnotationLayerEntity

/**
 * Entry order matters because the tab row uses each entry's ordinal as its index, so MAPS is tab 0
 * and ANNOTATIONS is tab 1.
 */
private enum class LayerSheetTab(val label: String) {
    MAPS("Maps"),
    ANNOTATIONS("Annotations")
}

/** Remembers the last selected LayerManagerSheet tab across sheet openings. */
private object LayerSheetMemory {
    /**
     * This lives as long as the process, not the sheet, so it survives closing and reopening the
     * sheet but is reset to MAPS when the process restarts.
     */
    var lastTab = LayerSheetTab.MAPS
}

/**
 * Layer manager sheet content: a tabbed view over the overlay map layers and the
 * annotation layers, each of which can be reordered by dragging.
 */
@Composable
fun ColumnScope.LayerManagerSheet(
    mapLayers: List<MapsViewModel.ResolvedLayer>,
    layerById: Map<String, MapsViewModel.ResolvedLayer>,
    isVisible: Boolean,
    onLayerVisibility: (String, Boolean) -> Unit,
    onLayerOpacity: (String, Float) -> Unit,
    onLayerStyle: (String, String?) -> Unit,
    onLayerSelected: (MapsViewModel.ResolvedLayer) -> Unit,
    selectedIndex: Int?,
    onLayerEdit: (String, String) -> Unit,
    onMapOrderChanged: (List<String>) -> Unit,
    showAnnotations: Boolean,
    annotationLayers: List<AnnotationLayerEntity>,
    onAnnotationVisibility: (AnnotationLayerEntity, Boolean) -> Unit,
    onAnnotationEdit: (AnnotationLayerEntity, String) -> Unit,
    onAnnotationSelected: (AnnotationLayerEntity) -> Unit,
    onAnnotationDelete: (AnnotationLayerEntity) -> Unit,
    onAnnotationOrderChanged: (List<String>) -> Unit,
    selectedMapLayer: MutableState<MapsViewModel.ResolvedLayer?>,
    hoveredMapLayer: MutableState<MapsViewModel.ResolvedLayer?>,
    editedMapLayer: MutableState<MapsViewModel.ResolvedLayer?>,
    focusedMapLayer: MutableState<MapsViewModel.ResolvedLayer?>,
    selectedAnnotation: MutableState<AnnotationLayerEntity?>,
    annotationVisible: MutableState<Boolean>
) {
    // The remembered value is seeded from memory only on first composition; afterwards each tab
    // click updates both this state and LayerSheetMemory.
    var tab by remember { mutableStateOf(LayerSheetMemory.lastTab) }
    PrimaryTabRow(selectedTabIndex = tab.ordinal) {
        LayerSheetTab.entries.forEach { value ->
            val count = if (value == LayerSheetTab.MAPS) mapLayers.size else annotationLayers.size
            Tab(
                selected = tab == value,
                onClick = {
                    tab = value
                    LayerSheetMemory.lastTab = value
                },
                text = { Text("${value.label} ($count)") }
            )
        }
    }
    // One list state and one reorder state are shared by both tabs, so switching tabs keeps the
    // same scroll and drag objects.
    val listState = rememberLazyListState()
    val reorder = rememberDragReorderState(listState)
    val rowModifier = Modifier
        .padding(horizontal = 20.dp, vertical = 0.dp)
        .dragToReorder(reorder)
    // Scrolling is turned off while a row is being dragged, so the vertical gesture moves the row
    // instead of scrolling the list.
    LazyColumn(
        modifier = rowModifier,
        state = listState,
        userScrollEnabled = reorder.dragged == null,
        reverseLayout = false,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        contentPadding = PaddingValues(top = 8.dp, bottom = 24.dp)
    ) {
        if (tab == LayerSheetTab.MAPS) {
            item(key = "map-header") {
                Text(
                    "Drag the handle to reorder · slider for opacity",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 4.dp))
            }
            // An empty map list shows a hint row instead of rows, and no reorder state is set up
            // for it.
            if (mapLayers.isEmpty()) {
                item(key = "map-empty") {
                    Text("No overlay maps. Add one via Import ▸ Overlay map URL (XYZ, Esri tile relay).",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(4.dp))
                }
            } else {
                // Topmost layer first; keys are the package ids.
                val maps = reorder.shown(mapLayers.reversed(), { it.pkg.id }) { keys -> onMapOrderChanged(keys.map { it as String }) }
                // The item key must match the key given to reorder.shown so the drag state and the
                // lazy list follow the same row.
                items(
                    count = maps.size,
                    key = { maps[it].pkg.id }
                ) { index ->
                    mapLayerItem(
                        index = index,
                        maps = maps,
                        layerById = layerById,
                        reorder = reorder,
                        isVisible = isVisible,
                        onLayerVisibility = onLayerVisibility,
                        onLayerOpacity = onLayerOpacity,
                        onLayerStyle = onLayerStyle,
                        onLayerSelected = onLayerSelected,
                        selectedIndex = selectedIndex,
                        onLayerEdit = onLayerEdit,
                        selectedMapLayer = selectedMapLayer,
                        hoveredMapLayer = hoveredMapLayer,
                        editedMapLayer = editedMapLayer,
                        focusedMapLayer = focusedMapLayer
                    )
                }
            }
        } else {
            // The annotation tab always shows its header, even when the list is empty, and has no
            // separate empty-state row.
            item(key = "annotation-header") {
                annotationHeader(showAnnotations, annotationLayers, selectedAnnotation)
            }
            // Annotation keys are prefixed so they never clash with map package ids.
            val annotations = reorder.shown(annotationLayers, { "annotation-${it.id}" }) { keys ->
                onAnnotationOrderChanged(keys.map { (it as String).removePrefix("annotation-") })
            }
            // These keys repeat the prefixed form used in reorder.shown so that both agree on the
            // identity of each row.
            items(
                count = annotations.size,
                key = { "annotation-${annotations[it].id}" }
            ) { index ->
                annotationLayerItem(
                    index = index,
                    annotations = annotations,
                    reorder = reorder,
                    onAnnotationVisibility = onAnnotationVisibility,
                    onAnnotationEdit = onAnnotationEdit,
                    selectableAnnotations = annotations,
                    showAnnotations = showAnnotations,
                    onAnnotationSelected = onAnnotationSelected,
                    onAnnotationDelete = onAnnotationDelete,
                    annotationVisible = annotationVisible
                )
            }
        }
    }
}
