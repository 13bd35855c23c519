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

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quamevio.bastion.core.ui.dragToReorder
import com.quamevio.bastion.core.ui.rememberDragReorderState
import com.quamevio.bastion.core.ui.reorderableRow
import com.quamevio.bastion.database.AnnotationLayerEntity
import com.quamevio.bastion.maps.MBTilesProvider.TileMeta
import com.quamevio.bastion.maps.MapsViewModel.ResolvedLayer
import com.quamevio.bastion.maps.model.MapFormat
import com.quamevio.bastion.ui.TypingDialogProperties
import kotlinx.coroutines.delay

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
        // All list content is built here, in the sheet's ColumnScope. It gets the state holders so
        // row actions can set a pending slot. onUseAsBase, onDelete,
        // onConvertOverlay, onRecall, onDeleteAnnotationLayer and onAddAnnotationLayer are not
        // passed, so those actions are reachable only through the confirmation dialogs below.
        LayerManagerSheetBody(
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
        )
    }

    // The text-entry dialog is composed only while typingDialogVisible is true.
    if (typingDialogVisible.value) {
        // This is remembered inside the if block, so the text is dropped when the dialog leaves
        // composition and each new opening starts empty.
        val typingText = remember { mutableStateOf("") }
        // TypingDialogProperties is shared with the recall dialog, the other dialog with a text
        // field.
        AlertDialog(
            onDismissRequest = { typingDialogVisible.value = false },
            confirmButton = {
                TextButton(
                    onClick = { onAddAnnotationLayer(typingText.value.trim()); typingDialogVisible.value = false },
                    enabled = typingText.value.isNotBlank(),
                    content = createAndDrawButton,
                )
            },
            dismissButton = { TextButton(onClick = { typingDialogVisible.value = false }, content = cancelButton1) },
            title = { Text("New drawing layer") },
            text = { OutlinedTextField(typingText.value, { typingText.value = it }, label = layerNameLabel, singleLine = true) },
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
            onDismissRequest = { pendingBase.value = null },
            confirmButton = {
                TextButton(onClick = { onUseAsBase(layer.pkg.id); pendingBase.value = null }) {
                    // The button label follows the same isBuiltIn choice as the title and body, so
                    // all three read alike.
                    Text(if (layer.isBuiltIn) "Restore" else "Use as base")
                }
            },
            dismissButton = { TextButton(onClick = { pendingBase.value = null }) { Text("Cancel") } },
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
            onDismissRequest = { pendingConvert.value = null },
            confirmButton = {
                TextButton(onClick = {
                    onConvertOverlay(layer)
                    pendingConvert.value = null
                }) { Text("Convert") }
            },
            dismissButton = {
                TextButton(onClick = { pendingConvert.value = null }) { Text("Cancel") }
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
            onDismissRequest = { pendingLayerDelete.value = null },
            confirmButton = {
                TextButton(onClick = {
                    onDelete(layer)
                    pendingLayerDelete.value = null
                }) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { pendingLayerDelete.value = null }) { Text("Cancel") }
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
            onDismissRequest = { pendingDelete.value = null },
            confirmButton = {
                TextButton(onClick = { onDeleteAnnotationLayer(entity.id); pendingDelete.value = null }) {
                    Text("Delete")
                }
            },
            dismissButton = { TextButton(onClick = { pendingDelete.value = null }) { Text("Cancel") } },
            title = { Text("Delete \"${entity.name}\"?") },
            text = { Text("This can't be undone.") },
        )
    }

    // ── Recall an overlay from the unit ──
    pendingRecall.value?.let { layer ->
        val recallText = remember { mutableStateOf("") }
        // recallText is remembered inside the let block and is dropped when the dialog leaves
        // composition. The Recall button is enabled only when the reason read through
        // recallText is not blank, so "" or "   " keeps it disabled.
        AlertDialog(
            onDismissRequest = { pendingRecall.value = null },
            confirmButton = {
                TextButton(
                    onClick = { onRecall(layer, recallText.value.trim()); pendingRecall.value = null },
                    enabled = recallText.value.isNotBlank(),
                ) { Text("Recall") }
            },
            dismissButton = { TextButton(onClick = { pendingRecall.value = null }) { Text("Cancel") } },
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
                    // A single line keeps the reason short. The field edits recallText, the same
                    // state the Recall button checks.
                    OutlinedTextField(
                        value = recallText.value,
                        onValueChange = { recallText.value = it },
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

/**
 * The sheet's content: a tab per layer kind ([LayerSheetTab], the last one kept in
 * [LayerSheetMemory]), each a list reorderable by dragging. Map layers are listed top-first and
 * keyed by package id; annotation layers are keyed "annotation-<id>". Row actions that need a
 * confirmation only fill the pending slots the sheet's dialogs read.
 */
@Composable
private fun ColumnScope.LayerManagerSheetBody(
    layers: List<MapsViewModel.ResolvedLayer>,
    onReorder: (List<String>) -> Unit,
    layerMeta: Map<String, MBTilesProvider.TileMeta>,
    canRecall: Boolean,
    onToggleVisible: (String, Boolean) -> Unit,
    onOpacity: (String, Float) -> Unit,
    onMove: (String, Boolean) -> Unit,
    onGoTo: (MapsViewModel.ResolvedLayer) -> Unit,
    currentZoom: Int?,
    onLock: (String, Int) -> Unit,
    canDrawAnnotations: Boolean,
    annotationLayers: List<AnnotationLayerEntity>,
    onReorderAnnotationLayers: (List<String>) -> Unit,
    onToggleAnnotationVisible: (String, Boolean) -> Unit,
    onMoveAnnotationLayer: (String, Boolean) -> Unit,
    onEditAnnotationLayer: (String) -> Unit,
    onInspectAnnotationLayer: (String) -> Unit,
    pendingLayerDelete: MutableState<MapsViewModel.ResolvedLayer?>,
    pendingRecall: MutableState<MapsViewModel.ResolvedLayer?>,
    pendingBase: MutableState<MapsViewModel.ResolvedLayer?>,
    pendingConvert: MutableState<MapsViewModel.ResolvedLayer?>,
    typingDialogVisible: MutableState<Boolean>,
    pendingDelete: MutableState<AnnotationLayerEntity?>,
) {
    var tab by remember { mutableStateOf(LayerSheetMemory.lastTab) }
    PrimaryTabRow(selectedTabIndex = tab.ordinal) {
        LayerSheetTab.entries.forEach { value ->
            val count = if (value == LayerSheetTab.MAPS) layers.size else annotationLayers.size
            Tab(
                selected = tab == value,
                onClick = { tab = value; LayerSheetMemory.lastTab = value },
                text = { Text("${value.label} ($count)") },
            )
        }
    }
    val listState = rememberLazyListState()
    val reorder = rememberDragReorderState(listState)
    // Scrolling is off while a row is dragged, so the vertical gesture moves the row.
    LazyColumn(
        modifier = Modifier.padding(horizontal = 20.dp).dragToReorder(reorder),
        state = listState,
        userScrollEnabled = reorder.dragged == null,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        contentPadding = PaddingValues(top = 8.dp, bottom = 24.dp),
    ) {
        if (tab == LayerSheetTab.MAPS) {
            item(key = "label-language", content = mapLabelLanguageShortcutItem)
            if (layers.isEmpty()) {
                item(key = "map-empty", content = noMapPackagesText)
            } else {
                // Topmost layer first; a drop hands back the package ids top-first.
                val maps = reorder.shown(layers.reversed(), { it.pkg.id }) { keys -> onReorder(keys.map { it as String }) }
                val row = LayerItemContent(
                    maps, layerMeta, reorder, canRecall, onToggleVisible, onOpacity, onMove, onGoTo,
                    currentZoom, onLock, pendingLayerDelete, pendingRecall, pendingBase, pendingConvert,
                )
                items(count = maps.size, key = { maps[it].pkg.id }) { index -> row(this, index) }
            }
        } else {
            if (canDrawAnnotations) {
                item(key = "annotation-add") {
                    TextButton(onClick = { typingDialogVisible.value = true }, content = addLayerButtonContent)
                }
            }
            val annotations = reorder.shown(annotationLayers, { "annotation-${it.id}" }) { keys ->
                onReorderAnnotationLayers(keys.map { (it as String).removePrefix("annotation-") })
            }
            items(count = annotations.size, key = { "annotation-${annotations[it].id}" }) { index ->
                val layer = annotations[index]
                Box(reorderableRow(reorder, "annotation-${layer.id}")) {
                    AnnotationLayerRow(
                        annotationLayer = layer,
                        index = index,
                        annotationLayers = annotations,
                        onToggleAnnotationVisible = { l, visible -> onToggleAnnotationVisible(l.id, visible) },
                        onEditAnnotationLayer = { onEditAnnotationLayer(it.id) },
                        onInspectAnnotationLayer = { onInspectAnnotationLayer(it.id) },
                        onMoveAnnotationLayer = { l, up -> onMoveAnnotationLayer(l.id, up) },
                        annotationDeleteTarget = pendingDelete,
                        canDrawAnnotations = canDrawAnnotations,
                    )
                }
            }
        }
    }
}

/*
 * Draws one entry of a map layers list and reports every user action upward through callbacks,
 * keyed either by the layer package id or by the whole ResolvedLayer. LayerRow keeps no state of
 * its own. It derives a few flags from the layer's format, base status and tile metadata, and
 * those flags decide which labels, buttons, menu entries and slider appear. Menu actions are first
 * collected as MenuLine values and then handed to RowMenu, which owns the only remembered state in
 * the file: whether the dropdown is open.
 */


/**
 * One row of the layers list: visibility switch, name and details, raise/lower
 * buttons, an overflow menu and, for visible overlays, an opacity slider.
 */
@Composable internal fun LayerRow(
    layer: ResolvedLayer,
    /**
     * Tile metadata of the layer, if known.
     */
    meta: TileMeta?,
    onToggleVisible: (String, Boolean) -> Unit,
    onOpacity: (String, Float) -> Unit,
    onMove: (String, Boolean) -> Unit,
    onDelete: (ResolvedLayer) -> Unit,
    /**
     * Whether "Recall from unit" should be offered.
     */
    canRecall: Boolean = false,
    /**
     * Recalls the layer from a connected unit (offered when [canRecall]).
     */
    onRecallClick: (ResolvedLayer) -> Unit = {},
    /**
     * Uses the layer as the base map (or restores a built-in one).
     */
    onUseAsBase: (ResolvedLayer) -> Unit = {},
    /**
     * Moves the map to the layer's area.
     */
    onGoTo: (ResolvedLayer) -> Unit = {},
    /**
     * Current camera zoom, used by "Lock detail".
     */
    currentZoom: Int? = null,
    /**
     * Locks the layer's detail at the given zoom.
     */
    onLock: (
        String,
        Int
    ) -> Unit = { _, _ -> },
    /**
     * Converts a read-only overlay layer to a drawing layer.
     */
    onConvert: (ResolvedLayer) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Only MBTILES packs count as picture packs, and only they get the base-map and detail-lock
    // features further down.
    val isPicturePack = MapFormat.fromName(layer.pkg.format) == MapFormat.MBTILES
    val isOverlay = MapFormat.fromName(layer.pkg.format) in MapImporter.OVERLAY_FORMATS
    // Current zoom clamped to the pack's zoom range (no upper bound when the pack has none).
    val lockZoom = currentZoom?.let {
        val minZoom = meta?.minZoom ?: 0
        // The maxOf fallback keeps the upper bound at or above minZoom when the pack has no
        // maxZoom. For example, with minZoom 3 and maxZoom 12, zoom 15 becomes 12. With minZoom 5
        // and no maxZoom, zoom 2 gives coerceIn(5, 5) and becomes 5. With no metadata, zoom 15
        // gives coerceIn(0, 15) and stays 15.
        it.coerceIn(minZoom, meta?.maxZoom ?: maxOf(it, minZoom))
    }
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceContainerLow)
                .padding(vertical = 4.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The base layer's switch still shows its visibility but is disabled. The lambda
            // checks isBase again, so onToggleVisible is never called for the base layer.
            Switch(
                checked = layer.state.visible,
                onCheckedChange = { if (!layer.isBase) onToggleVisible(layer.pkg.id, it) },
                enabled = !layer.isBase
            )
            Column(Modifier.weight(1f).padding(start = 8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        layer.pkg.name,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Medium
                    )
                    if (layer.isBase) {
                        Icon(
                            Icons.Filled.Lock,
                            contentDescription = "Base layer",
                            modifier = Modifier.padding(start = 6.dp).then(Modifier),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                // The layer's format string comes first. The zoom range is appended after two
                // spaces only when LayerDetails.zoomRange returns non-null, so a layer with no
                // known range shows just its format.
                Text(
                    layer.pkg.format +
                            LayerDetails.zoomRange(meta, layer.pkg.minZoom, layer.pkg.maxZoom)
                                ?.let { "  $it" }.orEmpty(),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // The base layer's note takes precedence. "Base candidate" appears only for a
                // non-base layer whose metadata says it covers the world.
                if (layer.isBase) {
                    Text(
                        "Base layer — always drawn",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary
                    )
                } else if (meta != null && meta.coversWorld) {
                    Text(
                        "Base candidate",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary
                    )
                }
                // Number of label languages, when the pack has several.
                meta?.labelLanguages?.takeIf { it.size >= 2 }?.let { langs ->
                    Text(
                        "${langs.size} label languages",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // Further details from the tile metadata.
                LayerDetails.describe(meta)?.let { summary ->
                    Text(
                        summary,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                if (isOverlay) {
                    Text(
                        "Read-only overlay",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // Active detail lock: show and clear it.
                val locked = layer.state.lockZoom
                // This note and the "Lock detail" menu entry never appear together, because the
                // menu entry requires state.lockZoom to be null while this branch requires it to
                // be non-null.
                if (!layer.isBase && isPicturePack && locked != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "Locked at z$locked — showing z$locked tiles at every zoom",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.weight(1f)
                        )
                        // Clearing reuses onLock and passes -1 as the zoom instead of using a
                        // separate callback.
                        TextButton(onClick = { onLock(layer.pkg.id, -1) }) {
                            Text("Clear", style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
            // Raise passes true and Lower passes false to onMove. Both buttons are shown for every
            // layer, including the base one.
            IconButton(onClick = { onMove(layer.pkg.id, true) }) {
                Icon(
                    Icons.Filled.KeyboardArrowUp,
                    contentDescription = "Raise",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            IconButton(onClick = { onMove(layer.pkg.id, false) }) {
                Icon(
                    Icons.Filled.KeyboardArrowDown,
                    contentDescription = "Lower",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Overflow menu with the row's other actions.
            val menuItems = buildList {
                // Only offered when the layer has an area to go to.
                if (LayerFocus.area(meta?.requestedBoundsJson, layer.pkg.boundsJson,
                        meta?.coversWorld == true) != null
                ) {
                    // This entry is offered only when LayerFocus.area, fed with the requested
                    // bounds from metadata, the package bounds and the world-coverage flag,
                    // returns a non-null area.
                    add(MenuLine("Go to area", false, { onGoTo(layer) }))
                }
                // A picture pack other than the base can become the base map;
                // a built-in one is restored as base.
                if (!layer.isBase && isPicturePack) {
                    // The label depends on whether the layer is built in, but both labels call the
                    // same onUseAsBase callback.
                    add(
                        MenuLine(
                            if (layer.isBuiltIn) "Restore as base map" else "Use as base map",
                            false,
                            { onUseAsBase(layer) })
                    )
                }
                // Lock detail at the current zoom, clamped to the pack's range.
                if (!layer.isBase && isPicturePack && layer.state.lockZoom == null && lockZoom != null) {
                    // This needs a known camera zoom (currentZoom not null) and no existing lock.
                    // The zoom shown and sent is the clamped lockZoom, not the raw camera zoom.
                    add(MenuLine("Lock detail at z$lockZoom", false,
                        { onLock(layer.pkg.id, lockZoom) }))
                }
                // Overlays are read-only, so offer converting them to a drawing layer.
                if (isOverlay) {
                    add(MenuLine("Convert to drawing layer", false, { onConvert(layer) }))
                }
                if (canRecall) {
                    // Recall is marked destructive, so RowMenu tints it in the error color, just
                    // like Delete.
                    add(MenuLine("Recall from unit", true, { onRecallClick(layer) }))
                }
                // Neither the base layer nor a built-in layer can be deleted from here.
                if (!layer.isBase && !layer.isBuiltIn) {
                    add(MenuLine("Delete", destructive = true, action = { onDelete(layer) }))
                }
            }
            // With no menuItems (e.g. a base layer with no area, no overlay format and no recall)
            // a spacer stands in for the "More" button.
            RowMenu(menuItems)
        }
        // The opacity slider appears only for visible non-base layers. It uses the Slider default
        // range of 0 to 1 and calls onOpacity on every drag change, not only when the drag ends.
        if (layer.state.visible && !layer.isBase) {
            Slider(
                value = layer.state.opacity,
                onValueChange = { onOpacity(layer.pkg.id, it) },
                modifier = Modifier.padding(horizontal = 8.dp)
            )
        }
    }
}

/**
 * One overflow-menu entry; [destructive] tints it to flag a destructive action.
 */
private data class MenuLine(val label: String, val destructive: Boolean = false, val action: () -> Unit)

/**
 * Overflow "..." menu whose lines are tinted when [MenuLine.destructive].
 */
@Composable
private fun RowMenu(items: List<MenuLine>) {
    /**
     * This open flag is remembered separately for each row, so opening one row's menu leaves the
     * others closed.
     */
    var open by remember { mutableStateOf(false) }
    Box {
        // With no lines there is no button, only a same-sized spacer that keeps the row layout.
        if (items.isEmpty()) Spacer(Modifier.size(48.dp)) else {
            IconButton(onClick = { open = true }) {
                Icon(
                    Icons.Filled.MoreVert,
                    contentDescription = "More",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        /**
         * Tapping outside the menu or pressing back runs onDismissRequest, which only closes the
         * menu and triggers no action.
         */
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            items.forEach { item ->
                DropdownMenuItem(
                    text = {
                        Text(
                            item.label,
                            color = if (item.destructive) MaterialTheme.colorScheme.error
                            else MaterialTheme.colorScheme.onSurface
                        )
                    },
                    onClick = { open = false; item.action() }
                )
            }
        }
    }
}

/*
 * Shows a blocking progress dialog while a named layer converts, but only after the same non-null
 * name has stayed for 400 ms. A remembered flag is cleared and re-armed by an effect keyed on the
 * name.
 */


@Composable
fun ConvertingOverlayNotice(name: String?) {
    // Show the notice only if the overlay is still up after a short settle window, so a fast
    // conversion doesn't flash it for a frame.
    val show = remember { mutableStateOf(false) }
    // Each change of name cancels the running delay and starts a new one, so switching layers
    // restarts the wait.
    LaunchedEffect(name) {
        show.value = false
        if (name != null) {
            delay(400)
            show.value = true
        }
    }
    // Testing name here hides the dialog on the frame it becomes null, before the effect clears
    // the flag.
    if (name != null && show.value) {
        // The empty dismiss handler and button leave no way to close it; it goes away only when
        // name turns null.
        AlertDialog(
            onDismissRequest = {}, // not dismissible
            confirmButton = {},
            title = { Text("Converting layer") },
            text = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.padding(end = 16.dp))
                    Text("Copying \"$name\" into a drawing layer.")
                }
            },
        )
    }
}
