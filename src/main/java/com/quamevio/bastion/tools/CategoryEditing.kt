/*
 * Compose UI for showing, choosing and creating categories for a tool. Colour tokens resolve to
 * colours through CategorySwatch, and dots, mini chips and the swatch picker draw them.
 * NewCategoryDialog collects a name and colour and rejects blank or duplicate names.
 * CategorySearchPickerDialog lists filtered categories and can open NewCategoryDialog on top of
 * itself. ToolCategoriesEditorSheet keeps local primary and secondary ids, opens both dialogs, and
 * reports each change through its callbacks. Creation runs in a coroutine, and only a non-null
 * returned id leads to a pick or an added secondary.
 */
package com.quamevio.bastion.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quamevio.bastion.database.CategoryEntity
import com.quamevio.bastion.database.CategoryNames
import com.quamevio.bastion.tools.model.ToolEntry
import com.quamevio.bastion.ui.theme.CategorySwatch
import com.quamevio.bastion.ui.TypingDialogProperties
import com.quamevio.bastion.ui.theme.ForestGreen
import com.quamevio.bastion.ui.theme.GoldLight
import kotlinx.coroutines.launch

/**
 * When no swatch matches the token, the result is null and callers skip the dot or use a fallback
 * colour.
 */
fun swatchColor(token: String?): Color? = CategorySwatch.fromToken(token)?.color

@Composable
fun CategoryDot(color: Color) {
    Box(
        Modifier
            .size(12.dp)
            .background(color, CircleShape)
    )
}

@Composable
fun MiniCategoryChip(category: CategoryEntity, primary: Boolean) {
    // A category without a swatch is outlined in onSurfaceVariant; a primary chip also gets a fill
    // of that colour at 25% alpha.
    val sw = swatchColor(category.colorToken) ?: MaterialTheme.colorScheme.onSurfaceVariant
    Row(
        Modifier
            .background(
                if (primary) sw.copy(alpha = 0.25f) else Color.Transparent,
                RoundedCornerShape(6.dp)
            )
            .border(1.dp, sw, RoundedCornerShape(6.dp))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            category.name,
            color = if (primary) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            fontSize = 11.sp,
            fontWeight = if (primary) FontWeight.SemiBold else FontWeight.Normal
        )
    }
}

@Composable
fun SwatchPickerRow(selected: String?, onPick: (String?) -> Unit) {
    // Tokens compared here are swatch enum names, so onPick gets either null for "no colour" or a
    // name like sw.name.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // "No color"
        Box(
            Modifier
                .size(26.dp)
                .border(
                    if (selected == null) 2.dp else 1.dp,
                    if (selected == null) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.outline,
                    CircleShape
                )
                .clickable { onPick(null) },
            contentAlignment = Alignment.Center
        ) { Icon(Icons.Filled.Close, "No color", Modifier.size(14.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant) }
        // The selected swatch gets a 2dp primary border and a white check; the others get a 0dp
        // transparent border.
        CategorySwatch.entries.forEach { sw ->
            val isSel = selected == sw.name
            Box(
                Modifier
                    .size(26.dp)
                    .background(sw.color, CircleShape)
                    .border(
                        if (isSel) 2.dp else 0.dp,
                        if (isSel) MaterialTheme.colorScheme.primary else Color.Transparent,
                        CircleShape
                    )
                    .clickable { onPick(sw.name) },
                contentAlignment = Alignment.Center
            ) {
                if (isSel) Icon(
                    Icons.Filled.Check, sw.displayName, Modifier.size(16.dp), tint = Color.White
                )
            }
        }
    }
}

/** Create-new-category dialog returning (name, colorToken).
 *  Duplicates are detected with the [CategoryNames] matching rules. */
@Composable
fun NewCategoryDialog(
    existing: List<String>,
    onCreate: (String, String?) -> Unit,
    onDismiss: () -> Unit
) {
    // Both values are remembered, so they survive recomposition while the dialog stays open.
    var name by remember { mutableStateOf("") }
    var color by remember { mutableStateOf<String?>(null) }

    // A blank name never counts as a duplicate, so an empty field shows no error.
    val duplicate = existing.firstOrNull {
        name.isNotBlank() && CategoryNames.sameCategory(it, name)
    }
    // Whitespace-only input is checked first; the isNotEmpty test keeps a freshly opened, empty
    // dialog free of errors.
    val nameError = when {
        // Whitespace-only input: keep the create button disabled, but
        // explain *why* — otherwise it just looks stuck.
        name.isNotEmpty() && CategoryNames.isBlank(name) ->
            "A category name needs at least one letter or number"
        // An exact match to the trimmed input gets the short message; any other CategoryNames
        // match quotes the stored name so the user sees which category collides.
        duplicate != null ->
            if (duplicate == name.trim()) "Category already exists"
            else "Already exists as “$duplicate”"
        else -> null
    }

    // Create is enabled only for a non-blank, non-duplicate name, and onCreate receives the text
    // exactly as typed, untrimmed.
    AlertDialog(
        onDismissRequest = onDismiss,
        properties = TypingDialogProperties,
        title = { Text("New Category") },
        text = {
            Column {
                OutlinedTextField(
                    name, { name = it },
                    label = { Text("Name") },
                    singleLine = true,
                    isError = nameError != null,
                    supportingText = nameError?.let { msg -> { Text(msg) } }
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    "Color", color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium
                )
                Spacer(Modifier.height(6.dp))
                // Tapping a swatch or "no colour" replaces the current colour token.
                SwatchPickerRow(color) { color = it }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onCreate(name, color) },
                enabled = !CategoryNames.isBlank(name) && duplicate == null
            ) { Text("Create") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

/** Pick one category (or none) from a searchable list. */
@Composable
fun CategorySearchPickerDialog(
    title: String,
    categories: List<CategoryEntity>,
    includeNone: Boolean,
    onPick: (String?) -> Unit,
    onDismiss: () -> Unit,
    onCreate: (suspend (name: String, colorToken: String?) -> String?)? = null
) {
    var query by remember { mutableStateOf("") }
    // Nested "new category" flow: the + button opens NewCategoryDialog.
    // When onCreate is null the + button is hidden entirely.
    var adding by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The list is refiltered on every recomposition using CategoryNames.matchesQuery against the
    // current query.
    val filtered = categories.filter { CategoryNames.matchesQuery(it.name, query) }
    AlertDialog(
        onDismissRequest = onDismiss,
        properties = TypingDialogProperties,
        title = { Text(title) },
        text = {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        query, { query = it },
                        placeholder = { Text("Search categories") },
                        leadingIcon = { Icon(Icons.Filled.Search, null) },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        modifier = Modifier.weight(1f)
                    )
                    // Without an onCreate callback, no "+" button is shown and the nested dialog
                    // can never open.
                    if (onCreate != null) {
                        Spacer(Modifier.width(4.dp))
                        IconButton(onClick = { adding = true }) {
                            Icon(Icons.Filled.Add, "New category")
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                // The list is capped at 320dp and scrolls beyond that.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(max = 320.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    // The "Uncategorized" row reports null and is listed first, before the
                    // filtered categories, and search does not hide it.
                    if (includeNone) {
                        Text(
                            "Uncategorized",
                            Modifier
                                .fillMaxWidth()
                                .clickable { onPick(null) }
                                .padding(vertical = 14.dp),
                            color = MaterialTheme.colorScheme.onSurface
                        )
                        HorizontalDivider()
                    }
                    filtered.forEach { c ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable { onPick(c.id) }
                                .padding(vertical = 14.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Categories without a swatch show only their name, with no dot or
                            // spacer.
                            swatchColor(c.colorToken)?.let {
                                CategoryDot(it)
                                Spacer(Modifier.width(8.dp))
                            }
                            Text(c.name, color = MaterialTheme.colorScheme.onSurface)
                        }
                        HorizontalDivider()
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } }
    )
    // The nested dialog closes before creation starts; its existing names cover all categories,
    // not just the filtered ones.
    if (adding && onCreate != null) {
        NewCategoryDialog(
            existing = categories.map { it.name },
            onCreate = { n, c ->
                adding = false
                scope.launch {
                    // A null id ends the launch quietly: the picker stays open and nothing is
                    // picked.
                    val id = onCreate(n, c) ?: return@launch
                    onPick(id)
                }
            },
            onDismiss = { adding = false }
        )
    }
}

/**
 * Bottom-sheet editor for a tool's categories: a primary picker card and a
 * chip cloud for secondaries. Selection state is kept locally and each
 * change is passed on through the given callbacks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ToolCategoriesEditorSheet(
    entry: ToolEntry,
    title: String,
    allCategories: List<CategoryEntity>,
    onSetPrimary: (String?) -> Unit,
    onAddSecondary: (String) -> Unit,
    onRemoveSecondary: (String) -> Unit,
    onCreateCategory: suspend (name: String, colorToken: String?) -> String?,
    onDismiss: () -> Unit
) {
    var pickingPrimary by remember { mutableStateOf(false) }
    var creatingNew by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Both selections are keyed on the package name, so they reset from the entry when the sheet
    // shows another tool but keep local edits across recompositions.
    var primId by remember(entry.packageName) { mutableStateOf(entry.primary?.id) }
    var secIds by remember(entry.packageName) { mutableStateOf(entry.secondaries.map { it.id }.toSet()) }
    // If the primary id matches none of the categories, the card shows "Uncategorized" and no dot.
    val primary = allCategories.find { it.id == primId }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
            Text(
                title, color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 2, overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(16.dp))
            Text(
                "PRIMARY CATEGORY", color = MaterialTheme.colorScheme.primary,
                fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp
            )
            Spacer(Modifier.height(6.dp))
            // Tapping anywhere on this card opens the primary picker dialog.
            Row(
                Modifier
                    .fillMaxWidth()
                    .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(12.dp))
                    .clickable { pickingPrimary = true }
                    .padding(horizontal = 12.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                swatchColor(primary?.colorToken)?.let { dot ->
                    CategoryDot(dot)
                    Spacer(Modifier.width(8.dp))
                }
                Text(primary?.name ?: "Uncategorized",
                    Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface)
                Text("Change", color = MaterialTheme.colorScheme.primary, fontSize = 13.sp)
            }
            Spacer(Modifier.height(16.dp))
            Text(
                "ALSO IN (SECONDARY)", color = MaterialTheme.colorScheme.primary,
                fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp
            )
            Spacer(Modifier.height(6.dp))
            // Filter for the secondary chip cloud, plus a "new category" button.
            var filter by remember { mutableStateOf("") }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    filter, { filter = it },
                    placeholder = { Text("Search categories") },
                    leadingIcon = { Icon(Icons.Filled.Search, null) },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    modifier = Modifier.weight(1f)
                )
                Spacer(Modifier.width(4.dp))
                IconButton(onClick = { creatingNew = true }) {
                    Icon(Icons.Filled.Add, "New category")
                }
            }
            Spacer(Modifier.height(8.dp))
            // Chip cloud: click a category to add it as secondary,
            // click again to drop it.
            val shown = allCategories
                .filter { it.id != primId }
                .filter { filter.isBlank() || it.name.contains(filter.trim(), ignoreCase = true) }
            // Height is capped; longer category sets scroll.
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 260.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                // Chips leave out the current primary and filter by a case-insensitive substring
                // of the trimmed filter text, not by CategoryNames.matchesQuery as the picker
                // dialog does.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    shown.forEach { c ->
                        val on = c.id in secIds
                        // Each click calls the callback first and then updates the local set, so
                        // the chip flips at once without waiting for the callbacks' results.
                        FilterChip(
                            selected = on,
                            onClick = {
                                if (on) { onRemoveSecondary(c.id); secIds = secIds - c.id }
                                else { onAddSecondary(c.id); secIds = secIds + c.id }
                            },
                            label = { Text(c.name) },
                            leadingIcon = swatchColor(c.colorToken)?.let { dot ->
                                { CategoryDot(dot) }
                            },
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = ForestGreen,
                                selectedLabelColor = GoldLight
                            )
                        )
                    }
                }
            }
        }
    }
    // On a pick the new primary is dropped from the local secondary set so it is not shown as
    // both; a null pick leaves the secondaries as they are.
    if (pickingPrimary) {
        CategorySearchPickerDialog(
            title = "Primary category",
            categories = allCategories,
            includeNone = true,
            onPick = { catId ->
                onSetPrimary(catId)
                primId = catId
                // Primary can't also be secondary.
                if (catId != null) secIds = secIds - catId
                pickingPrimary = false
            },
            onDismiss = { pickingPrimary = false },
            onCreate = onCreateCategory
        )
    }
    // A category created here goes straight in as a secondary; a null id from creation adds
    // nothing.
    if (creatingNew) {
        NewCategoryDialog(
            existing = allCategories.map { it.name },
            onCreate = { n, c ->
                creatingNew = false
                scope.launch {
                    val id = onCreateCategory(n, c) ?: return@launch
                    onAddSecondary(id)
                    secIds = secIds + id
                }
            },
            onDismiss = { creatingNew = false }
        )
    }
}
