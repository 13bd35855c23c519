package com.quamevio.bastion.tools

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Label
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.NewLabel
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.quamevio.bastion.core.navigation.SectionVisits
import com.quamevio.bastion.database.CategoryEntity
import com.quamevio.bastion.library.CategoryChip
import com.quamevio.bastion.modules.ModuleHost
import com.quamevio.bastion.tools.model.ToolEntry

/**
 * The Tools tab: the active loadout's apps as a grid of cards, filtered by the category chips
 * (All / a category / Pinned = favourites / Uncategorized), with multi-select for bulk category
 * changes and removal. Launching goes through the module [com.quamevio.bastion.modules.ToolLauncher];
 * an app that is no longer installed gets a "Remove" snackbar.
 */
@Composable
fun ToolsScreen(
    vm: ToolsViewModel,
    onCuratePicker: () -> Unit,
    onEditLoadout: (String?) -> Unit,
    onModuleIntel: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val toolLauncher = remember { ModuleHost.get(context).launcher }

    val loadout by vm.activeLoadout.collectAsState()
    val loadouts by vm.loadouts.collectAsState()
    val entries by vm.visibleEntries.collectAsState()
    val categories by vm.categories.collectAsState()
    val chipCategories by vm.chipCategories.collectAsState()
    val filterQuery by vm.categoryFilterQuery.collectAsState()
    val columns by vm.gridColumns.collectAsState()
    val modules = vm.modules.collectAsState()
    val selectedFilter = vm.selectedFilter.collectAsState()
    val selectionMode = vm.selectionMode.collectAsState()
    val selectedIds = vm.selectedShortcutIds.collectAsState()
    val pinnedPackages = vm.pinnedPackages.collectAsState()
    val favoritePackages = vm.favoritePackages.collectAsState()
    val changePrimaryTarget = remember { mutableStateOf<ToolEntry?>(null) }
    val editorTarget = remember { mutableStateOf<ToolEntry?>(null) }
    var bulkPick by remember { mutableStateOf<Boolean?>(null) } // true: primary, false: secondary
    var addingCategory by remember { mutableStateOf(false) }
    var editingCategory by remember { mutableStateOf<CategoryEntity?>(null) }
    var loadoutMenu by remember { mutableStateOf(false) }

    // A new visit to the Tools section clears the category search.
    val visit = SectionVisits.visit(SectionVisits.TOOLS)
    LaunchedEffect(visit) { vm.enteredSection(visit) }
    // Packages in the loadout that the last scan did not see start a rescan.
    LaunchedEffect(vm) { vm.activeLoadout.collect(UnknownPackagesCollector(vm, emptySet())) }
    // Apps may have been installed or removed while Bastion was in the background.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, vm) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) vm.refreshApps()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposable(lifecycleOwner, observer)
    }
    BackHandler(enabled = selectionMode.value) { vm.exitSelection() }

    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = 12.dp)) {
            if (selectionMode.value) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = vm::exitSelection) { Icon(Icons.Filled.Close, "Exit selection") }
                    Text("${selectedIds.value.size} selected", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                    IconButton(onClick = { bulkPick = true }) { Icon(Icons.AutoMirrored.Filled.Label, "Set primary category") }
                    IconButton(onClick = { bulkPick = false }) { Icon(Icons.Filled.NewLabel, "Add category") }
                    IconButton(onClick = vm::removeSelectedFromLoadout) {
                        Icon(Icons.Filled.Delete, "Remove selected", tint = MaterialTheme.colorScheme.error)
                    }
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "TOOLS", color = MaterialTheme.colorScheme.primary, fontSize = 13.sp,
                        fontWeight = FontWeight.Bold, letterSpacing = 2.sp
                    )
                    Box(Modifier.weight(1f)) {
                        TextButton(onClick = { loadoutMenu = true }) {
                            Text(loadout?.name.orEmpty())
                            Icon(Icons.Filled.ArrowDropDown, "Loadouts")
                        }
                        DropdownMenu(expanded = loadoutMenu, onDismissRequest = { loadoutMenu = false }) {
                            loadouts.forEach { l ->
                                DropdownMenuItem(
                                    text = { Text("Edit ${l.name}") },
                                    onClick = { loadoutMenu = false; onEditLoadout(l.id) }
                                )
                            }
                            DropdownMenuItem(
                                text = { Text("New loadout") },
                                onClick = { loadoutMenu = false; vm.createLoadout("New loadout") { onEditLoadout(it) } }
                            )
                        }
                    }
                    IconButton(onClick = vm::cycleGridColumns) { Icon(Icons.Filled.GridView, "Columns: $columns") }
                    IconButton(onClick = onCuratePicker) { Icon(Icons.Filled.Add, "Add apps") }
                }
            }
            if (categories.isNotEmpty()) {
                OutlinedTextField(
                    filterQuery, vm::onCategoryFilterQueryChanged,
                    placeholder = { Text("Filter categories") },
                    leadingIcon = { Icon(Icons.Filled.Search, null) },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    modifier = Modifier.fillMaxWidth()
                )
            }
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                item(key = "all") {
                    CategoryChip("All", null, selectedFilter.value == ToolsViewModel.CategoryFilter.All) {
                        vm.onFilterSelected(ToolsViewModel.CategoryFilter.All)
                    }
                }
                val chips = CategoryItemContent(chipCategories, vm, selectedFilter)
                items(
                    chipCategories.size,
                    key = ItemKeyLookup({ it: CategoryEntity -> it.id }, chipCategories),
                    contentType = { null }
                ) { index -> chips(this, index) }
                item(key = "pinned") {
                    CategoryChip("Pinned", null, selectedFilter.value == ToolsViewModel.CategoryFilter.Pinned) {
                        vm.onFilterSelected(ToolsViewModel.CategoryFilter.Pinned)
                    }
                }
                item(key = "uncategorized") {
                    CategoryChip(
                        ToolsCategoryManager.UNCATEGORIZED, null,
                        selectedFilter.value == ToolsViewModel.CategoryFilter.Uncategorized
                    ) { vm.onFilterSelected(ToolsViewModel.CategoryFilter.Uncategorized) }
                }
                item(key = "new") {
                    IconButton(onClick = { addingCategory = true }) { Icon(Icons.Filled.Add, "New category") }
                }
                val of = selectedFilter.value as? ToolsViewModel.CategoryFilter.Of
                categories.firstOrNull { it.id == of?.id }?.let { cat ->
                    item(key = "edit") {
                        IconButton(onClick = { editingCategory = cat }) { Icon(Icons.Filled.Edit, "Edit category") }
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            if (entries.isEmpty()) {
                Column(
                    Modifier.fillMaxWidth().padding(top = 48.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    val empty = loadout?.appEntries.isNullOrEmpty()
                    Text(
                        if (empty) "No tools in this loadout yet" else "No tools match this filter",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    if (empty) TextButton(onClick = onCuratePicker) { Text("ADD APPS") }
                }
            } else {
                LazyVerticalGrid(
                    columns = GridCells.Fixed(columns),
                    contentPadding = PaddingValues(bottom = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    val cards = ToolsGridItemContent(
                        entries, vm, onModuleIntel, toolLauncher, context, scope, modules,
                        selectedFilter, selectionMode, selectedIds, snackbarHostState,
                        pinnedPackages, favoritePackages, changePrimaryTarget, editorTarget,
                    )
                    items(
                        entries.size,
                        key = ToolsGridItemKey({ (it as ToolEntry).id }, entries),
                        span = null,
                        contentType = ToolsGridItemContentType(DefaultContentType, entries)
                    ) { index -> cards(this, index) }
                }
            }
        }
    }

    changePrimaryTarget.value?.let { entry ->
        CategorySearchPickerDialog(
            title = "Primary category",
            categories = categories,
            includeNone = true,
            onPick = { id -> vm.setPrimaryCategory(entry.id, id); changePrimaryTarget.value = null },
            onDismiss = { changePrimaryTarget.value = null },
            onCreate = vm::createCategoryReturningId
        )
    }
    editorTarget.value?.let { target ->
        val entry = loadout?.appEntries?.find { it.id == target.id } ?: target
        ToolCategoriesEditorSheet(
            entry = entry,
            title = entry.displayLabel(vm.systemLabel(entry.packageName)),
            allCategories = categories,
            onSetPrimary = { id -> vm.setPrimaryCategory(entry.id, id) },
            onAddSecondary = { id -> vm.addSecondaryCategory(entry.id, id) },
            onRemoveSecondary = { id -> vm.removeSecondaryCategory(entry.id, id) },
            onCreateCategory = vm::createCategoryReturningId,
            onDismiss = { editorTarget.value = null }
        )
    }
    bulkPick?.let { primary ->
        CategorySearchPickerDialog(
            title = if (primary) "Primary category for ${selectedIds.value.size}" else "Add a category to ${selectedIds.value.size}",
            categories = categories,
            includeNone = primary,
            onPick = { id ->
                if (primary) vm.setPrimaryForSelected(id) else id?.let(vm::addSecondaryToSelected)
                bulkPick = null
            },
            onDismiss = { bulkPick = null },
            onCreate = vm::createCategoryReturningId
        )
    }
    if (addingCategory) {
        NewCategoryDialog(
            existing = categories.map { it.name },
            onCreate = { name, color -> vm.createCategoryAndSelect(name, color); addingCategory = false },
            onDismiss = { addingCategory = false }
        )
    }
    editingCategory?.let { cat ->
        CategoryEditDialog(
            category = categories.firstOrNull { it.id == cat.id } ?: cat,
            onRename = { vm.renameCategory(cat.id, it) },
            onColor = { vm.setCategoryColor(cat.id, it) },
            onDelete = { vm.deleteCategory(cat.id); editingCategory = null },
            onDismiss = { editingCategory = null }
        )
    }
}

/** Rename, colour or delete one Tools category. */
@Composable
private fun CategoryEditDialog(
    category: CategoryEntity,
    onRename: (String) -> Unit,
    onColor: (String?) -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    var name by remember(category.id) { mutableStateOf(category.name) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Category") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(name, { name = it }, label = { Text("Name") }, singleLine = true)
                SwatchPickerRow(category.colorToken, onColor)
                TextButton(onClick = onDelete) { Text("Delete category", color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = { if (name.trim() != category.name) onRename(name.trim()); onDismiss() }) { Text("Done") }
        }
    )
}
