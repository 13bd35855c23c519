/*
 * Renders one row of the map-layer list by index, passing toggle, opacity, move, go-to and lock
 * callbacks straight through while routing delete, recall, make-base and convert into four
 * MutableState targets that record which layer each pending action is for. Tile metadata is looked
 * up by the layer's package id and is null when the map has no entry. The same package id also
 * keys the drag-reorder modifier for the row.
 */
package com.quamevio.bastion.maps

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quamevio.bastion.core.ui.DragReorderState
import com.quamevio.bastion.core.ui.reorderableRow

/**
 * Item content for the lazy list of map layers: draws one reorderable [LayerRow] for the layer at
 * the given index.
 */
class LayerItemContent(
    private val items: List<MapsViewModel.ResolvedLayer>,
    private val layerMeta: Map<String, MBTilesProvider.TileMeta>,
    private val reorder: DragReorderState,
    private val canRecall: Boolean,
    private val onToggleVisible: (id: String, visible: Boolean) -> Unit,
    private val onOpacity: (id: String, opacity: Float) -> Unit,
    private val onMove: (id: String, up: Boolean) -> Unit,
    private val onGoTo: (MapsViewModel.ResolvedLayer) -> Unit,
    private val currentZoom: Int?,
    private val onLock: (id: String, zoom: Int) -> Unit,
    private val deleteTarget: MutableState<MapsViewModel.ResolvedLayer?>,
    private val recallTarget: MutableState<MapsViewModel.ResolvedLayer?>,
    private val baseTarget: MutableState<MapsViewModel.ResolvedLayer?>,
    private val convertTarget: MutableState<MapsViewModel.ResolvedLayer?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Indexing throws if i is past the end of items, so the list length must match the item
        // count.
        val layer = items[i]
        // Recall is offered only when the caller allows it and the layer is neither base nor
        // built-in; e.g. canRecall true with isBase true gives false, hiding recall for that row.
        LayerRow(
            layer = layer,
            meta = layerMeta[layer.pkg.id],
            onToggleVisible = onToggleVisible,
            onOpacity = onOpacity,
            onMove = onMove,
            onDelete = { deleteTarget.value = it },
            canRecall = canRecall && !layer.isBase && !layer.isBuiltIn,
            onRecallClick = { recallTarget.value = it },
            onUseAsBase = { baseTarget.value = it },
            onGoTo = onGoTo,
            currentZoom = currentZoom,
            onLock = onLock,
            onConvert = { convertTarget.value = it },
            modifier = scope.reorderableRow(reorder, layer.pkg.id),
        )
    }
}
