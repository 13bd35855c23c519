/*
 * Edits one loadout from ToolsViewModel: its name, its assigned profile, whether it is pinned as
 * the manual override, and its app entries. The loadout arrives as a flow, and name, profile and
 * app order are copied into local Compose state keyed on the loadout id. Text and dropdown edits
 * are written straight back to the view model on every change. Drag reordering changes only the
 * local order until the gesture ends, and a cancel restores the stored order. Entry rows expand to
 * edit label and AOR, and the categories button opens a separate sheet driven by
 * `editingCategoriesFor`.
 */
package com.quamevio.bastion.tools

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quamevio.bastion.core.profile.AOR
import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.tools.model.ToolEntry

/**
 * The detail editor for a single loadout: rename, assign a profile, toggle manual override,
 * and reorder / edit / remove its apps.
 */
@Composable
fun LoadoutEditorScreen(
    viewModel: ToolsViewModel,
    loadoutId: String?,
    profiles: List<OperationalProfile>,
    onBack: () -> Unit
) {
    // The flow is remembered per loadoutId, so it is only recreated when the id changes. Until it
    // emits a loadout, the null initial value makes the screen show "Loadout not found".
    val loadout by remember(loadoutId) { viewModel.loadoutFlow(loadoutId) }.collectAsState(initial = null)
    val allLoadouts by viewModel.loadouts.collectAsState()
    val manualOverrideId by viewModel.manualOverrideId.collectAsState()
    val categories by viewModel.categories.collectAsState()

    // Holds the entry whose categories sheet is open; null means no sheet is shown.
    var editingCategoriesFor by remember { mutableStateOf<ToolEntry?>(null) }

    val current = loadout
    if (current == null) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Loadout not found", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        return
    }

    // Keyed on current.id, so these are seeded once per loadout and then owned locally. Later
    // emissions of the same loadout do not overwrite what the user is typing or has picked.
    var nameInput by remember(current.id) { mutableStateOf(current.name) }
    var profileId by remember(current.id) { mutableStateOf(current.profileId) }
    val listState = rememberLazyListState()
    // Package name of the row being dragged, or null when idle. It gates both the resync effect
    // below and the onDrag handler.
    var draggingKey by remember(current.id) { mutableStateOf<String?>(null) }
    // Vertical pixels accumulated since the last swap. It is reset on drag start, end and cancel,
    // and after each swap.
    var dragOffset by remember { mutableFloatStateOf(0f) }
    // Package names in display order. Drag swaps are applied here first and only reach the view
    // model through reorderEntries when the drag ends.
    var localOrder by remember(current.id) { mutableStateOf(current.appEntries.map { it.packageName }) }
    // Latest stored entries, read by the long-lived gesture handler below.
    val latestEntries by rememberUpdatedState(current.appEntries)

    // Resync the local order with the stored one unless a drag is in progress.
    LaunchedEffect(current.appEntries) {
        // When a drag is active the stored order is ignored. Because the effect is keyed only on
        // appEntries, it does not run again when the drag finishes, but only when appEntries next
        // changes.
        if (draggingKey == null) localOrder = current.appEntries.map { it.packageName }
    }
    val orderedPackages = localOrder
    // Joins the local order with the stored entries by package name. For example, localOrder [a,
    // b, c] with stored entries [c, a] shows rows a then c. Stored entries missing from localOrder
    // stay hidden until the resync runs.
    val orderedEntries = orderedPackages.mapNotNull { pkg -> current.appEntries.find { it.packageName == pkg } }
    // Only one row can be expanded at a time, and tapping the open row's caret closes it.
    var expandedKey by remember(current.id) { mutableStateOf<String?>(null) }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Name, profile, pin switch and section title share one lazy item placed above the app
        // rows.
        item(key = "header") {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                    Text("LOADOUT", color = MaterialTheme.colorScheme.primary, fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp, modifier = Modifier.weight(1f))
                    // Delete only appears when more than one loadout exists. After deleting, it
                    // navigates back at once.
                    if (allLoadouts.size > 1) {
                        TextButton(onClick = { viewModel.deleteLoadout(current.id); onBack() }) { Text("Delete") }
                    }
                }
                // Every keystroke saves the name together with the current local profileId, so the
                // two are always written as a pair.
                OutlinedTextField(
                    value = nameInput,
                    onValueChange = { nameInput = it; viewModel.updateLoadoutDetails(current.id, nameInput, profileId) },
                    label = { Text("Name") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // A null id means "All profiles". The local profileId is updated before the save
                // so that later name edits send the new profile.
                ProfileAssignmentDropdown(
                    profiles = profiles,
                    assignedProfileId = profileId,
                    onAssign = { newId ->
                        profileId = newId
                        viewModel.updateLoadoutDetails(current.id, nameInput, newId)
                    }
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("Pin as active loadout", style = MaterialTheme.typography.bodyLarge)
                        Text(
                            "Overrides profile-based switching",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // Checked only while this loadout is the override. Switching on pins this
                    // loadout in place of any other; switching off sets the override to null.
                    Switch(
                        checked = manualOverrideId == current.id,
                        onCheckedChange = { enabled -> viewModel.setManualOverride(if (enabled) current.id else null) },
                        colors = SwitchDefaults.colors(checkedTrackColor = MaterialTheme.colorScheme.primary)
                    )
                }
                HorizontalDivider()
                Text(
                    "APPS — DRAG HANDLE TO REORDER",
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 2.sp
                )
                // The empty-state text lives inside the header item, because no row items exist
                // when orderedEntries is empty.
                if (orderedEntries.isEmpty()) {
                    Text(
                        "No apps in this loadout. Add them from the Tools screen.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
        // Package names are the item keys, so each package must appear at most once in a loadout.
        // LazyColumn rejects duplicate keys.
        itemsIndexed(orderedEntries, key = { _, entry -> entry.packageName }) { _, entry ->
            val pkg = entry.packageName
            EditorEntryRow(
                entry = entry,
                systemLabel = viewModel.systemLabel(pkg),
                icon = { AppIcon(packageName = pkg, labelForFallback = viewModel.labelFor(pkg)) },
                expanded = expandedKey == pkg,
                onToggleExpand = { expandedKey = if (expandedKey == pkg) null else pkg },
                onSaveDetails = { label, aor -> viewModel.updateEntryDetails(current.id, pkg, label, aor) },
                onEditCategories = { editingCategoriesFor = entry },
                onRemove = { viewModel.removeAppFrom(current.id, pkg) },
                dragHandle = {
                    Icon(Icons.Filled.DragHandle, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                },
                modifier = Modifier
                    .animateItem()
                    .pointerInput(current.id) {
                        // A long press anywhere on the card starts the drag; the drag handle icon
                        // has no gesture of its own. The handler is keyed on current.id, so it
                        // outlives recompositions. It reads localOrder and draggingKey through
                        // their state delegates, and the stored entries through latestEntries,
                        // rather than through captured copies. dragOffset only decides when to
                        // swap and is never applied to the row's position. Cancel clears the drag
                        // and restores the stored order, while a normal end commits localOrder.
                        detectDragGesturesAfterLongPress(
                            onDragStart = {
                                draggingKey = pkg
                                dragOffset = 0f
                            },
                            onDrag = onDrag@{ _, dragAmount ->
                                if (draggingKey != pkg) return@onDrag
                                // Offsets add up across events. For example, drags of 50 then 40
                                // px give 90, which passes 80 and moves the row one slot down.
                                dragOffset += dragAmount.y
                                val threshold = 80f
                                val from = localOrder.indexOf(pkg)
                                // A negative index means the package has left the local order, so
                                // there is nothing to move.
                                if (from < 0) return@onDrag
                                // At most one slot moves per event. Resetting to 0 drops any
                                // excess, so a single 200 px event still moves one slot. At either
                                // end of the list no swap happens and the offset keeps growing.
                                if (dragOffset > threshold && from < localOrder.lastIndex) {
                                    val item = localOrder[from]
                                    localOrder = localOrder.toMutableList().apply {
                                        removeAt(from)
                                        add(from + 1, item)
                                    }
                                    dragOffset = 0f
                                } else if (dragOffset < -threshold && from > 0) {
                                    val item = localOrder[from]
                                    localOrder = localOrder.toMutableList().apply {
                                        removeAt(from)
                                        add(from - 1, item)
                                    }
                                    dragOffset = 0f
                                }
                            },
                            onDragEnd = {
                                viewModel.reorderEntries(current.id, localOrder)
                                draggingKey = null
                                dragOffset = 0f
                            },
                            onDragCancel = {
                                draggingKey = null
                                dragOffset = 0f
                                localOrder = latestEntries.map { it.packageName }
                            }
                        )
                    }
            )
        }
    }

    // The sheet stays open while editingCategoriesFor is set. The entry is looked up again by
    // package name so that category changes show up, falling back to the captured snapshot if the
    // entry was removed.
    editingCategoriesFor?.let { editing ->
        // Prefer the freshest copy of the entry from the loadout.
        val entry = current.appEntries.find { it.packageName == editing.packageName } ?: editing
        ToolCategoriesEditorSheet(
            entry = entry,
            title = entry.displayLabel(viewModel.systemLabel(entry.packageName)),
            allCategories = categories,
            onSetPrimary = { id -> viewModel.setPrimaryCategory(entry.id, id) },
            onAddSecondary = { id -> viewModel.addSecondaryCategory(entry.id, id) },
            onRemoveSecondary = { id -> viewModel.removeSecondaryCategory(entry.id, id) },
            onCreateCategory = { name, color -> viewModel.createCategoryReturningId(name, color) },
            onDismiss = { editingCategoriesFor = null }
        )
    }
}

/**
 * Shows the assigned profile in a read-only field that anchors the menu. An id with no matching
 * profile is labelled as deleted and stays assigned until the user picks another option.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ProfileAssignmentDropdown(
    profiles: List<OperationalProfile>,
    assignedProfileId: String?,
    onAssign: (String?) -> Unit
) {
    // The open/closed state is local to this dropdown and is not shared with AorDropdown.
    var expanded by remember { mutableStateOf(false) }
    val label = if (assignedProfileId != null) {
        profiles.find { it.id == assignedProfileId }?.name ?: "Unknown profile (deleted)"
    } else "All profiles"

    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
        OutlinedTextField(
            value = label,
            onValueChange = {},
            readOnly = true,
            label = { Text("Profile") },
            modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) }
        )
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // The first option always clears the assignment by passing null.
            DropdownMenuItem(
                text = { Text("All profiles") },
                onClick = { onAssign(null); expanded = false }
            )
            profiles.forEach { profile ->
                DropdownMenuItem(
                    text = { Text(profile.name) },
                    onClick = { onAssign(profile.id); expanded = false }
                )
            }
        }
    }
}

/**
 * One loadout app row: drag handle, icon, label and an expand caret that reveals
 * label / AOR / categories / remove.
 */
@Composable
private fun EditorEntryRow(
    entry: ToolEntry,
    systemLabel: String?,
    icon: @Composable () -> Unit,
    expanded: Boolean,
    onToggleExpand: () -> Unit,
    onSaveDetails: (String, String?) -> Unit,
    onEditCategories: () -> Unit,
    onRemove: () -> Unit,
    dragHandle: @Composable () -> Unit,
    modifier: Modifier = Modifier
) {
    // Seeded once per package name and then owned locally. Later changes to the entry's label or
    // tag from elsewhere do not replace these values while the row stays composed.
    var customLabel by remember(entry.packageName) { mutableStateOf(entry.customLabel) }
    var aorTag by remember(entry.packageName) { mutableStateOf(entry.aorTag) }

    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f)
        )
    ) {
        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                dragHandle()

                icon()
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = entry.displayLabel(systemLabel),
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.primary
                    )
                    // Inline category meta.
                    if (entry.primary == null && entry.secondaries.isEmpty()) {
                        Text(
                            "Uncategorized" + (entry.aorTag?.let { "  •  $it" } ?: ""),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    } else {
                        Spacer(Modifier.height(4.dp))
                        // The primary chip comes first, then the secondaries in their stored
                        // order.
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            entry.primary?.let { MiniCategoryChip(it, primary = true) }
                            entry.secondaries.forEach { MiniCategoryChip(it, primary = false) }
                        }
                    }
                }
                IconButton(onClick = onToggleExpand) {
                    Icon(
                        if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                        contentDescription = if (expanded) "Collapse" else "Edit entry",
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
            }
            // Whether the row is open is decided by the parent's expandedKey, not by this row.
            if (expanded) {
                Column(
                    modifier = Modifier.padding(top = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Each keystroke saves both fields, using the local aorTag so an unsaved pick
                    // is not lost.
                    OutlinedTextField(
                        value = customLabel,
                        onValueChange = { customLabel = it; onSaveDetails(customLabel, aorTag) },
                        label = { Text("Label") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // The picked value may be null, meaning no AOR, and it is saved together with
                    // the current label.
                    AorDropdown(current = aorTag) { picked ->
                        aorTag = picked
                        onSaveDetails(customLabel, aorTag)
                    }
                    OutlinedButton(onClick = onEditCategories, modifier = Modifier.fillMaxWidth()) {
                        Text("Categories")
                    }
                    // Removal is sent immediately, with no confirmation step.
                    TextButton(onClick = onRemove) { Text("Remove") }
                }
                Spacer(Modifier.height(4.dp))
            }
        }
    }
}

/**
 * Lets the user pick an AOR or none; the chosen value is passed to onSelect as a string.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AorDropdown(current: String?, onSelect: (String?) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    // Null comes first and is shown as "None", followed by the AOR constant names in declaration
    // order, which are the strings passed to onSelect. A stored tag matching no name is still
    // displayed as it is.
    val options: List<String?> = listOf(null) + AOR.entries.map { it.name }
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
        OutlinedTextField(
            value = current ?: "None",
            onValueChange = {},
            readOnly = true,
            label = { Text("Area of Responsibility") },
            modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) }
        )
        // Choosing any option reports it and closes the menu.
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option ?: "None") },
                    onClick = { onSelect(option); expanded = false }
                )
            }
        }
    }
}
