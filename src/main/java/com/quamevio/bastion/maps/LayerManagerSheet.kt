/*
 * Shows a modal bottom sheet for managing map layers (tile overlays and drawing layers), plus the
 * confirmation dialogs its row actions lead to. Six remembered state holders tie them together:
 * five nullable pending slots, each holding the item a dialog is about, and one flag for the
 * new-drawing-layer dialog. The sheet body gets these holders and opens a dialog by filling one.
 * Each dialog below is composed only while its slot holds a value. Confirming calls the caller's
 * callback with that item, and cancelling or dismissing clears the slot, so all real changes go
 * through the callbacks.
 */
package com.quamevio.bastion.maps

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quamevio.bastion.database.AnnotationLayerEntity
import com.quamevio.bastion.ui.TypingDialogProperties

/**
 * The opt-in is required because Material3 marks ModalBottomSheet as experimental API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LayerManagerSheet(
    layers: List<MapsViewModel.ResolvedLayer>,
    layerMeta: Map<String, MBTilesProvider.TileMeta> = emptyMap(),
    /** Promote this layer to the base map (or, for a built-in layer, restore the default). */
    onUseAsBase: (String) -> Unit = {},
    onToggleVisible: (String, Boolean) -> Unit,
    onOpacity: (String, Float) -> Unit,
    onMove: (String, Boolean) -> Unit,
    onDelete: (MapsViewModel.ResolvedLayer) -> Unit,
    onDismiss: () -> Unit,
    onReorder: (List<String>) -> Unit = {},
    onGoTo: (MapsViewModel.ResolvedLayer) -> Unit = {},
    currentZoom: Int? = null,
    onLock: (String, Int) -> Unit = { _, _ -> },
    canRecall: Boolean = false,
    onRecall: (MapsViewModel.ResolvedLayer, String) -> Unit = { _, _ -> },
    onConvertOverlay: (MapsViewModel.ResolvedLayer) -> Unit = {},
    annotationLayers: List<AnnotationLayerEntity> = emptyList(),
    onToggleAnnotationVisible: (String, Boolean) -> Unit = { _, _ -> },
    onDeleteAnnotationLayer: (String) -> Unit = {},
    onAddAnnotationLayer: (String) -> Unit = {},
    onEditAnnotationLayer: (String) -> Unit = {},
    onMoveAnnotationLayer: (String, Boolean) -> Unit = { _, _ -> },
    onReorderAnnotationLayers: (List<String>) -> Unit = {},
    onInspectAnnotationLayer: (String) -> Unit = {},
    canDrawAnnotations: Boolean = true,
) {
    // The overlay awaiting a recall confirmation.
    val pendingRecall = remember { mutableStateOf<MapsViewModel.ResolvedLayer?>(null) }
    // The overlay awaiting a "use as base map" confirmation.
    val pendingBase = remember { mutableStateOf<MapsViewModel.ResolvedLayer?>(null) }
    // The overlay awaiting a delete confirmation.
    val pendingLayerDelete = remember { mutableStateOf<MapsViewModel.ResolvedLayer?>(null) }
    // Soft double-confirm before converting an overlay into an editable drawing layer.
    val pendingConvert = remember { mutableStateOf<MapsViewModel.ResolvedLayer?>(null) }
    // The drawing layer awaiting a delete confirmation.
    val pendingDelete = remember { mutableStateOf<AnnotationLayerEntity?>(null) }
    // Whether the "add drawing layer" text-input dialog is shown.
    val typingDialogVisible = remember { mutableStateOf(false) }

    // The dialogs are composed after this call, not inside the sheet content, so they depend only
    // on the pending state and not on the sheet's own layout.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        // All list content is built here. It gets the state holders so row actions can set a
        // pending slot, and `this`, the ColumnScope of the sheet content. onUseAsBase, onDelete,
        // onConvertOverlay, onRecall, onDeleteAnnotationLayer and onAddAnnotationLayer are not
        // passed, so those actions are reachable only through the confirmation dialogs below.
        `LayerManagerSheet$lambda$31`(
            layers,
            onReorder,
            layerMeta,
            canRecall,
            onToggleVisible,
            onOpacity,
            onMove,
            onGoTo,
            currentZoom,
            onLock,
            canDrawAnnotations,
            annotationLayers,
            onReorderAnnotationLayers,
            onToggleAnnotationVisible,
            onMoveAnnotationLayer,
            onEditAnnotationLayer,
            onInspectAnnotationLayer,
            pendingLayerDelete,
            pendingRecall,
            pendingBase,
            pendingConvert,
            typingDialogVisible,
            pendingDelete,
            this,
        )
    }

    // The text-entry dialog is composed only while `LayerManagerSheet$lambda$29` gives true for
    // typingDialogVisible.
    if (`LayerManagerSheet$lambda$29`(typingDialogVisible)) {
        // This is remembered inside the if block, so the text is dropped when the dialog leaves
        // composition and each new opening starts empty.
        val typingText = remember { mutableStateOf("") }
        // TypingDialogProperties is shared with the recall dialog, the other dialog with a text
        // field.
        AlertDialog(
            onDismissRequest = { `LayerManagerSheet$lambda$30`(typingDialogVisible, false) },
            confirmButton = { `LayerManagerSheet$lambda$36`(onAddAnnotationLayer, typingText, typingDialogVisible) },
            dismissButton = { `LayerManagerSheet$lambda$37`(typingDialogVisible) },
            title = { Text("New drawing layer") },
            text = { `LayerManagerSheet$lambda$38`(typingText) },
            properties = TypingDialogProperties,
        )
    }

    // ── Use an overlay as the base map (or restore the default) ──
    pendingBase.value?.let { layer ->
        val meta = layerMeta[layer.pkg.id]
        // A layer with no entry in layerMeta counts as not covering the world. For example, with
        // the default empty map, every layer gets the warning below.
        val coversWorld = meta != null && meta.coversWorld
        // The one onUseAsBase callback serves both cases: isBuiltIn only switches the wording
        // between restoring the default base and promoting an overlay.
        AlertDialog(
            onDismissRequest = { `LayerManagerSheet$lambda$18`(pendingBase, null) },
            confirmButton = {
                TextButton(onClick = { `LayerManagerSheet$lambda$39$1$0$0`(onUseAsBase, layer, pendingBase) }) {
                    // The button label follows the same isBuiltIn choice as the title and body, so
                    // all three read alike.
                    Text(if (layer.isBuiltIn) "Restore" else "Use as base")
                }
            },
            dismissButton = { TextButton(onClick = { `LayerManagerSheet$lambda$18`(pendingBase, null) }) { Text("Cancel") } },
            title = { Text(if (layer.isBuiltIn) "Restore the default base?" else "Use as base map?") },
            text = {
                Column {
                    // The built-in text says the current base stays in the list. The overlay text
                    // says the new base is always drawn, moved to the bottom and can't be deleted
                    // while it is the base.
                    Text(
                        if (layer.isBuiltIn)
                            "\"${layer.pkg.name}\" becomes the base again; the current base is switched off and stays in the list."
                        else
                            "\"${layer.pkg.name}\" becomes your base map: always drawn, moved to the bottom of the stack, and it can't be deleted while it's the base. The current base is switched off — you can switch it back anytime."
                    )
                    // The warning is skipped only when metadata exists and says the pack covers
                    // the world.
                    if (!coversWorld) {
                        // The 8dp spacer separates the error-coloured warning from the main
                        // explanation.
                        Spacer(Modifier.height(8.dp))
                        // The error colour marks this as a caution about empty sea outside the
                        // pack's area, not as a failure.
                        Text(
                            "This pack doesn't cover the whole globe — outside its area the map shows empty sea.",
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            },
        )
    }

    // onConvertOverlay runs before the slot is cleared, inside the same click handler, so the
    // layer is still in hand when the callback gets it. The dialog then goes away on the next
    // recomposition.
    pendingConvert.value?.let { layer ->
        AlertDialog(
            onDismissRequest = { `LayerManagerSheet$lambda$24`(pendingConvert, null) },
            confirmButton = {
                TextButton(onClick = {
                    onConvertOverlay(layer)
                    `LayerManagerSheet$lambda$24`(pendingConvert, null)
                }) { Text("Convert") }
            },
            dismissButton = {
                TextButton(onClick = { `LayerManagerSheet$lambda$24`(pendingConvert, null) }) { Text("Cancel") }
            },
            title = { Text("Convert to a drawing layer?") },
            text = {
                Text(
                    "Copies \"${layer.pkg.name}\" into a new drawing layer you can edit and share. " +
                        "Points become pins, lines become routes, areas stay areas; names and " +
                        "descriptions become notes; colours become the nearest BASTION colour. " +
                        "Icons, line widths and other styling are not kept.\n\nThe overlay stays " +
                        "in this list, switched off."
                )
            },
        )
    }

    // For a tile overlay, the whole ResolvedLayer is passed to onDelete before the slot is
    // cleared. Cancel and outside-dismiss both only clear the slot.
    pendingLayerDelete.value?.let { layer ->
        AlertDialog(
            onDismissRequest = { `LayerManagerSheet$lambda$21`(pendingLayerDelete, null) },
            confirmButton = {
                TextButton(onClick = {
                    onDelete(layer)
                    `LayerManagerSheet$lambda$21`(pendingLayerDelete, null)
                }) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { `LayerManagerSheet$lambda$21`(pendingLayerDelete, null) }) { Text("Cancel") }
            },
            title = { Text("Delete \"${layer.pkg.name}\"?") },
            text = { Text("This can't be undone.") },
        )
    }

    // Drawing layers have their own slot, typed as AnnotationLayerEntity, so their delete dialog
    // never mixes with the overlay delete dialog above. The title uses entity.name rather than a
    // package name.
    pendingDelete.value?.let { entity ->
        AlertDialog(
            onDismissRequest = { `LayerManagerSheet$lambda$27`(pendingDelete, null) },
            confirmButton = {
                TextButton(onClick = { `LayerManagerSheet$lambda$42$1$0$0`(onDeleteAnnotationLayer, entity, pendingDelete) }) {
                    // The confirm action is handed to `LayerManagerSheet$lambda$42$1$0$0` together
                    // with the callback, the entity and the slot.
                    Text("Delete")
                }
            },
            dismissButton = { TextButton(onClick = { `LayerManagerSheet$lambda$27`(pendingDelete, null) }) { Text("Cancel") } },
            title = { Text("Delete \"${entity.name}\"?") },
            text = { Text("This can't be undone.") },
        )
    }

    // ── Recall an overlay from the unit ──
    pendingRecall.value?.let { layer ->
        val recallText = remember { mutableStateOf("") }
        // recallText is remembered inside the let block and is dropped when the dialog leaves
        // composition. The Recall button is enabled only when the reason read through
        // `LayerManagerSheet$lambda$43$1` is not blank, so "" or "   " keeps it disabled.
        AlertDialog(
            onDismissRequest = { `LayerManagerSheet$lambda$15`(pendingRecall, null) },
            confirmButton = {
                TextButton(
                    onClick = { `LayerManagerSheet$lambda$43$4$0$0`(onRecall, layer, recallText, pendingRecall) },
                    enabled = `LayerManagerSheet$lambda$43$1`(recallText).isNotBlank(),
                ) { Text("Recall") }
            },
            dismissButton = { TextButton(onClick = { `LayerManagerSheet$lambda$15`(pendingRecall, null) }) { Text("Cancel") } },
            title = { Text("Recall \"${layer.pkg.name}\" from the unit?") },
            text = {
                Column {
                    // The long, irreversible-action warning uses bodySmall so it fits above the
                    // reason field.
                    Text(
                        "Removes this map from THIS device and, on their next sync, every unit " +
                            "device — and blocks it from being re-pulled. It is also REMOVED FROM " +
                            "THE SERVER (gold and every share; a server-built map stops being " +
                            "shared). The recall is sent right away, or as soon as the network is " +
                            "armed. Use for bad data or a leak. This cannot be undone.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The 12dp spacer keeps the reason field apart from the warning text.
                    Spacer(Modifier.height(12.dp))
                    // A single line keeps the reason short. The field reads and writes recallText
                    // only through the two helpers, the same state the Recall button checks.
                    OutlinedTextField(
                        value = `LayerManagerSheet$lambda$43$1`(recallText),
                        onValueChange = { `LayerManagerSheet$lambda$43$2`(recallText, it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Reason") },
                        singleLine = true,
                    )
                }
            },
            properties = TypingDialogProperties,
        )
    }
}
