/*
 * Builds the offline maps screen by collecting MapsViewModel's state flows as Compose state and
 * sending every tap, search edit and picker result back to view-model methods. Files come in
 * through the single-document picker (importMap) or the folder-tree picker (importFolder), and
 * both are tagged with the active profile. Two long-lived effects drain the notice and
 * import-result flows into one snackbar host. The dialogs and sheets are declared after the
 * Scaffold so they draw over it. Each one is shown by a local flag or by nullable view-model
 * state, and each is cleared by its own dismiss path.
 */
package com.quamevio.bastion.maps

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quamevio.bastion.core.navigation.SectionVisits
import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.core.tutorial.tutorialTarget
import com.quamevio.bastion.core.ui.FolderPickerWedgeDialog
import com.quamevio.bastion.core.ui.OpenDocumentAtRoot
import com.quamevio.bastion.core.ui.STORAGE_ROOT_URI
import com.quamevio.bastion.database.AnnotationEntity
import com.quamevio.bastion.database.WaypointEntity
import com.quamevio.bastion.modules.LinkedDelete
import com.quamevio.bastion.modules.LinkedDeleteDialog
import com.quamevio.bastion.ui.SearchClearButton
import kotlinx.coroutines.launch

/**
 * The Offline Maps screen: imports map files and folders, manages tile and annotation layers,
 * lists waypoints and opens the viewer.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MapsScreen(
    profile: OperationalProfile,
    onOpenMap: () -> Unit,
    viewModel: MapsViewModel = viewModel(),
) {
    // uiState supplies the search query, the waypoint list and its count, the aorOnly flag and the
    // coordinate format used below.
    val state by viewModel.uiState.collectAsState()
    val visit = SectionVisits.visit("maps")
    // Keyed on the value SectionVisits returns, so enteredSection runs again only when that value
    // changes, not on every recomposition.
    LaunchedEffect(visit) { viewModel.enteredSection(visit) }

    // Each collectAsState here recomposes the whole screen when its flow emits.
    val layers by viewModel.tileLayers.collectAsState()
    val layerMeta by viewModel.layerMeta.collectAsState()
    val annotationLayers by viewModel.annotationLayers.collectAsState()
    val bulkImport by viewModel.bulkImport.collectAsState()
    val pinnedWaypoints by viewModel.pinnedWaypointIds.collectAsState()
    val pinnedAnnotations by viewModel.pinnedAnnotationIds.collectAsState()
    val pinnedLayers by viewModel.pinnedLayerIds.collectAsState()

    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current
    // These use plain remember, so an open layer sheet or annotation sheet closes on a
    // configuration change. The folder-picker counter and wedge flag below use rememberSaveable
    // and survive it.
    var showLayerSheet by remember { mutableStateOf(false) }
    var selectedAnnotationLayer by remember { mutableStateOf<String?>(null) }
    // Counts consecutive system-picker cancels, so dismissing it twice in a row drops to the
    // in-app folder wedge (shared FolderPickerWedgeDialog) instead of forcing a third SAF trip.
    var folderPickCount by rememberSaveable { mutableStateOf(0) }
    var showFolderPicker by rememberSaveable { mutableStateOf(false) }

    // Runs on first composition and again whenever the profile changes, calling onActiveProfile
    // before reconcileSyncedMaps in the same coroutine.
    LaunchedEffect(profile) {
        viewModel.onActiveProfile(profile)
        viewModel.reconcileSyncedMaps(profile)
    }
    // collect never returns while the screen is composed, and showSnackbar suspends until the bar
    // is dismissed. Notices therefore queue one at a time, and import results need their own
    // effect below rather than sharing this one.
    LaunchedEffect(Unit) {
        viewModel.notices.collect { snackbarHostState.showSnackbar(it) }
    }
    // Reads the converting flow in place; a convert started from the layer sheet shows up here
    // after the sheet closes.
    ConvertingOverlayNotice(viewModel.converting.collectAsState().value)
    LaunchedEffect(profile) {
        // Each result gets its own wording; a CoT point offers "Save as waypoint".
        viewModel.importResults.collect(MapImportCollector(snackbarHostState, viewModel, profile))
    }

    // A null uri means the picker was cancelled, and nothing happens.
    val openDocument = rememberLauncherForActivityResult(OpenDocumentAtRoot()) { uri ->
        uri?.let { viewModel.importMap(it, profile) }
    }
    // Trace: the first cancel sets the count to 1, and the second sets it to 2 and shows the
    // wedge. Any successful pick resets the count to 0 and starts the folder import.
    val openTree = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { treeUri ->
        if (treeUri != null) {
            folderPickCount = 0
            viewModel.importFolder(treeUri, profile)
        } else {
            folderPickCount += 1
            if (folderPickCount >= 2) {
                showFolderPicker = true
            }
        }
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 20.dp),
        ) {
            Text(
                "OFFLINE MAPS",
                modifier = Modifier.padding(top = 12.dp),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleMedium,
            )
            // The region line only appears when the profile has an aor.
            profile.aor?.let {
                Text(
                    it.displayName,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            FlowRow(
                modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                AssistChip(
                    onClick = { openDocument.launch(arrayOf("*/*")) },
                    label = { Text("Import") },
                    modifier = Modifier.tutorialTarget("maps_import"),
                    leadingIcon = { Icon(Icons.Filled.FileOpen, contentDescription = null) },
                )
                // STORAGE_ROOT_URI is passed as the tree picker's starting location.
                AssistChip(
                    onClick = { openTree.launch(STORAGE_ROOT_URI) },
                    label = { Text("Folder") },
                    leadingIcon = { Icon(Icons.Filled.Folder, contentDescription = null) },
                )
                // The count covers tile layers only; annotation layers are managed in the same
                // sheet but are not counted.
                AssistChip(
                    onClick = { showLayerSheet = true },
                    label = { Text("Layers (${layers.size})") },
                    leadingIcon = { Icon(Icons.Filled.Layers, contentDescription = null) },
                )
                // This opens the viewer without any focus request, unlike the waypoint, layer and
                // annotation paths below.
                AssistChip(
                    onClick = onOpenMap,
                    label = { Text("Viewer") },
                    modifier = Modifier.tutorialTarget("maps_open_viewer"),
                    leadingIcon = { Icon(Icons.Filled.Map, contentDescription = null) },
                )
            }

            // The header uses state.totalCount rather than the size of the displayed list.
            Text(
                "WAYPOINTS (${state.totalCount})",
                modifier = Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge,
            )
            // The field shows state.searchQuery. Each keystroke only appears once onSearchChanged
            // updates uiState and the screen recomposes.
            OutlinedTextField(
                value = state.searchQuery,
                onValueChange = viewModel::onSearchChanged,
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                label = { Text("Search waypoints") },
                singleLine = true,
                trailingIcon = {
                    SearchClearButton(
                        state.searchQuery,
                        { viewModel.onSearchChanged("") },
                        "maps_search_clear",
                    )
                },
            )
            if (profile.aor != null) {
                // The !! in the label relies on the aor null check just above in the same
                // composition.
                FilterChip(
                    selected = state.aorOnly,
                    onClick = { viewModel.onAorOnlyChanged(!state.aorOnly) },
                    label = { Text("Only ${profile.aor!!.name}") },
                )
            }
            if (state.waypoints.isEmpty()) {
                Text(
                    "No waypoints yet. Long-press anywhere on the map to drop one.",
                    modifier = Modifier.padding(top = 16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Keying rows by waypoint id keeps each row's own state, such as its open pin
                    // menu, with the right waypoint when the list filters or reorders.
                    items(state.waypoints, key = { it.id }) { waypoint ->
                        WaypointRow(
                            waypoint = waypoint,
                            isPinned = waypoint.id in pinnedWaypoints,
                            onOpen = {
                                viewModel.requestWaypointFocus(waypoint.id)
                                onOpenMap()
                            },
                            onPinProfile = { viewModel.pinWaypoint(waypoint.id, false) },
                            onPinGlobal = { viewModel.pinWaypoint(waypoint.id, true) },
                            onUnpin = { viewModel.unpinWaypoint(waypoint.id) },
                            onDelete = { viewModel.deleteWaypoint(waypoint.id) },
                        )
                    }
                }
            }
        }
    }

    val linkedDelete by viewModel.linkedDelete.collectAsState()
    // The dialog's confirm passes its answer to answerLinkedDelete, and dismissing passes null.
    // The dialog stays up while linkedDelete is non-null.
    linkedDelete?.let { pending ->
        LinkedDeleteDialog(
            "Delete waypoint?",
            LinkedDelete.sentence(pending.title, pending.ask),
            { viewModel.answerLinkedDelete(it) },
            { viewModel.answerLinkedDelete(null) },
        )
    }

    if (showLayerSheet) {
        LayerManagerSheet(
            layers = layers,
            layerMeta = layerMeta,
            onUseAsBase = viewModel::promoteToBase,
            onToggleVisible = viewModel::setLayerVisible,
            onOpacity = viewModel::setLayerOpacity,
            onMove = viewModel::moveLayer,
            onDelete = { viewModel.deletePackage(it.pkg) },
            onDismiss = { showLayerSheet = false },
            onReorder = viewModel::setLayerOrder,
            onGoTo = {
                viewModel.requestPackageFocus(it.pkg.id)
                showLayerSheet = false
                onOpenMap()
            },
            onLock = viewModel::setLayerLock,
            canRecall = viewModel.canRecall(),
            onRecall = { layer, reason -> viewModel.recallPackage(layer.pkg, reason) },
            onConvertOverlay = {
                viewModel.convertOverlay(it.pkg)
                showLayerSheet = false
            },
            annotationLayers = annotationLayers,
            onToggleAnnotationVisible = { id, visible -> viewModel.setAnnotationLayerVisible(id, visible) },
            onDeleteAnnotationLayer = viewModel::deleteAnnotationLayer,
            onMoveAnnotationLayer = viewModel::moveAnnotationLayer,
            onReorderAnnotationLayers = viewModel::setAnnotationLayerOrder,
            onInspectAnnotationLayer = {
                selectedAnnotationLayer = it
                showLayerSheet = false
            },
            canDrawAnnotations = false,
        )
    }

    // remember(layerId) keeps the same flow across recompositions so collectAsState doesn't
    // resubscribe, and a new flow is built only when the layer changes. The list is empty until
    // the first emission.
    selectedAnnotationLayer?.let { layerId ->
        val objects by remember(layerId) { viewModel.layerObjects(layerId) }
            .collectAsState(emptyList<AnnotationEntity>())
        // Falls back to "Layer" when the id is not among the current annotation layers. The same
        // name is passed to launch and share.
        val layerName = annotationLayers.firstOrNull { it.id == layerId }?.name ?: "Layer"
        // The arguments are positional, so their order must match AnnotationObjectSheet's
        // parameters.
        AnnotationObjectSheet(
            layerName,
            objects,
            state.coordinateFormat,
            layerId in pinnedLayers,
            { viewModel.pinAnnotationLayer(layerId, it) },
            { viewModel.unpinAnnotationLayer(layerId) },
            pinnedAnnotations,
            { id, global -> viewModel.pinAnnotation(id, global) },
            { id -> viewModel.unpinAnnotation(id) },
            { annotation ->
                viewModel.requestAnnotationFocus(annotation.id)
                // The selection is cleared before navigating, so the sheet is not still open when
                // the user comes back.
                selectedAnnotationLayer = null
                onOpenMap()
            },
            {
                // launchLayer reports failure through .ok. showSnackbar suspends, so the click
                // handler launches it in the remembered scope.
                if (!AtakLauncher.launchLayer(context, layerName, objects).ok) {
                    scope.launch { snackbarHostState.showSnackbar("Couldn't open layer in ATAK") }
                }
            },
            {
                // shareLayer returns false on failure, which is reported the same way.
                if (!AnnotationExporter.shareLayer(context, layerName, objects)) {
                    scope.launch { snackbarHostState.showSnackbar("Couldn't share layer") }
                }
            },
            { selectedAnnotationLayer = null },
        )
    }

    // Inside this block, state is the bulk import state, which shadows the screen's uiState of the
    // same name.
    bulkImport?.let { state ->
        BulkImportDialog(state, onCancel = viewModel::cancelFolderImport, onDismiss = viewModel::dismissFolderImportSummary)
    }

    if (showFolderPicker) {
        // The trailing lambda is the dismiss path. Resetting the counter means two more picker
        // cancels are needed before the wedge returns.
        FolderPickerWedgeDialog {
            showFolderPicker = false
            folderPickCount = 0
        }
    }
}


/**
 * A single waypoint row: title and MGRS, a pin button (unpins a pinned waypoint, otherwise offers
 * a profile or global pin) and a delete button.
 */
@Composable
private fun WaypointRow(
    waypoint: WaypointEntity,
    isPinned: Boolean,
    onOpen: () -> Unit,
    onPinProfile: () -> Unit,
    onPinGlobal: () -> Unit,
    onUnpin: () -> Unit,
    onDelete: () -> Unit,
) {
    // The whole row opens the waypoint, while the pin and delete buttons handle their own clicks.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the text take the free width and pushes both buttons to the end of the
        // row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                waypoint.title,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Medium,
            )
            Text(
                waypoint.mgrs,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                fontFamily = FontFamily.Monospace,
            )
        }
        Box {
            // Menu state lives inside each row's Box, so the dropdown anchors to this row's pin
            // button.
            var menuOpen by remember { mutableStateOf(false) }
            // A pinned waypoint is unpinned at once with no menu. An unpinned one opens the menu
            // to choose the profile or global scope.
            IconButton(onClick = { if (isPinned) onUnpin() else menuOpen = true }) {
                Icon(
                    Icons.Filled.PushPin,
                    contentDescription = if (isPinned) "Unpin from Emergency" else "Pin to Emergency",
                    tint = if (isPinned) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // The menu closes before the callback runs, in both items.
                DropdownMenuItem(text = { Text("Pin to profile") }, onClick = { menuOpen = false; onPinProfile() })
                DropdownMenuItem(text = { Text("Pin globally") }, onClick = { menuOpen = false; onPinGlobal() })
            }
        }
        IconButton(onClick = onDelete) { Text("X") }
    }
}



/**
 * Shows folder-import progress while state.running is true, then the summary counts in the same
 * dialog once it finishes or is cancelled.
 */
@Composable
private fun BulkImportDialog(
    state: MapsViewModel.BulkImportState,
    onCancel: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = { if (!state.running) onDismiss() },
        title = { Text(if (state.running) "Importing maps\u2026" else "Import complete") },
        text = {
            Column {
                if (state.running) {
                    Text("${state.processed} / ${state.total}")
                    LinearProgressIndicator(
                        progress = { if (state.total == 0) 0f else state.processed.toFloat() / state.total },
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    )
                } else {
                    // After a cancel, the imported and duplicate counts still show what finished
                    // before the stop.
                    if (state.cancelled) Text("Cancelled.")
                    Text("Imported: ${state.imported}")
                    Text("Already present: ${state.duplicates}")
                    // Skipped appears only when it is non-zero, while the imported and duplicate
                    // lines are always shown.
                    if (state.skipped > 0) Text("Skipped: ${state.skipped}")
                }
            }
        },
        confirmButton = {
            if (state.running) {
                // Cancel only calls cancelFolderImport. The dialog switches to OK once the view
                // model reports that running is false.
                TextButton(onClick = onCancel) { Text("Cancel") }
            } else {
                TextButton(onClick = onDismiss) { Text("OK") }
            }
        },
    )
}
