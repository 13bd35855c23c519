package com.quamevio.bastion.sync

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.quamevio.bastion.database.CategoryNames

/** How much an item is dimmed when it is marked as-of or unchecked. This is visual only; selectability
 * follows the item's locked flag, not its colour. */
const val GREYED_ALPHA = 0.5f

/** The modules in their fixed order, for the share list. */
private val MODULE_ORDER = listOf(
    ContentPublisher.ShareKind.BOOK,
    ContentPublisher.ShareKind.MAP,
    ContentPublisher.ShareKind.WAYPOINT,
    ContentPublisher.ShareKind.LAYER,
    ContentPublisher.ShareKind.MODULE,
)

/** Title for a module's group header in the share list. */
private fun moduleLabel(k: ContentPublisher.ShareKind): String = when (k) {
    ContentPublisher.ShareKind.BOOK -> "Books"
    ContentPublisher.ShareKind.MAP -> "Maps"
    ContentPublisher.ShareKind.WAYPOINT -> "Waypoints"
    ContentPublisher.ShareKind.LAYER -> "Annotation layers"
    ContentPublisher.ShareKind.MODULE -> "Tool data"
}

/** The label of a single item's rename field. */
private fun itemTypeLabel(k: ContentPublisher.ShareKind): String = when (k) {
    ContentPublisher.ShareKind.BOOK -> "Book"
    ContentPublisher.ShareKind.MAP -> "Map"
    ContentPublisher.ShareKind.WAYPOINT -> "Waypoint"
    ContentPublisher.ShareKind.LAYER -> "Annotation layer"
    ContentPublisher.ShareKind.MODULE -> "Tool data"
}

/** Whether a group sits expanded. Keys absent from the map read as open. */
private fun isOpen(map: SnapshotStateMap<String, Boolean>, key: String): Boolean = map[key] ?: true

/**
 * The share items grouped by module, with books split further by category. Each module and each book
 * category gets a header with a check-all/uncheck-all box and a collapse toggle; when `renames` is given,
 * every item shows an editable title field instead of its plain title.
 */
@Composable
fun GroupedShareList(
    items: List<ContentPublisher.ShareItem>,
    selected: SnapshotStateMap<String, Boolean>,
    modifier: Modifier = Modifier,
    renames: SnapshotStateMap<String, String>? = null,
) {
    // Collapse state for both levels lives in one map, keyed "m:KIND" for modules and "c:KIND:key"
    // for book categories so the two never clash. Keys start absent, so every group opens
    // expanded.
    val open = remember { mutableStateMapOf<String, Boolean>() }
    // Kinds with no items get no header at all; the rest keep MODULE_ORDER, whatever order `items`
    // arrives in.
    val groups = MODULE_ORDER.mapNotNull { k -> items.filter { it.kind == k }.takeIf { it.isNotEmpty() }?.let { k to it } }
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(1.dp)) {
        groups.forEach { (kind, list) ->
            val moduleKey = "m:${kind.name}"
            // The count is every row in the group, locked and too-big rows included, so it can
            // exceed what the check box can select.
            GroupHeader(moduleLabel(kind), list.size, list, selected, 0.dp, emphasize = true,
                expanded = isOpen(open, moduleKey), onToggle = { open[moduleKey] = !isOpen(open, moduleKey) })
            // A closed module hides everything under it, book category headers included, but keeps
            // those categories' own open/closed entries for when it reopens.
            if (!isOpen(open, moduleKey)) return@forEach
            if (kind == ContentPublisher.ShareKind.BOOK) {
                // Items with no category are grouped as "Uncategorized", so they land with any
                // item whose category really is that name.
                val byCat = list.groupBy { CategoryNames.key(it.category ?: "Uncategorized") }
                // Each category's label is built from all the raw names in its group, and groups
                // are sorted by that label rather than by key. sortedBy is stable, so equal labels
                // keep their grouping order.
                byCat.map { (key, subset) -> Triple(key, CategoryNames.groupLabel(subset.map { it.category ?: "Uncategorized" }), subset) }
                    .sortedBy { it.second }
                    .forEach { (key, label, subset) ->
                        val catKey = "c:${kind.name}:$key"
                        GroupHeader(label, subset.size, subset, selected, 16.dp, emphasize = false,
                            expanded = isOpen(open, catKey), onToggle = { open[catKey] = !isOpen(open, catKey) })
                        // Book rows sit deeper than other rows because they hang under a category
                        // header.
                        if (isOpen(open, catKey)) subset.forEach { item -> ItemRow(item, selected, renames, 40.dp) }
                    }
            } else {
                list.forEach { item -> ItemRow(item, selected, renames, 24.dp) }
            }
        }
    }
}

/** One group's all/none + collapse control. Checking selects the unlocked rows that are not too big;
 * unchecking clears every unlocked row. The count sits beside the label so a closed group still says
 * what it holds. */
@Composable
private fun GroupHeader(
    label: String,
    count: Int,
    items: List<ContentPublisher.ShareItem>,
    selected: SnapshotStateMap<String, Boolean>,
    indent: Dp,
    emphasize: Boolean,
    expanded: Boolean,
    onToggle: () -> Unit,
) {
    // Unchecking uses this wider list, so it also clears too-big rows that were selected one by
    // one. Checking only ever sets the eligible rows.
    val unlocked = items.filter { !it.locked }.map { it.id }
    // Only rows that can actually be sent count toward the "all selected" state; too-big rows are left out.
    val eligible = items.filter { !it.locked && it.mark != ContentPublisher.ShareItem.Mark.TOO_BIG }.map { it.id }
    // With no eligible rows the box reads unchecked and is disabled. For example, with one locked
    // row, one too-big row and one plain row, only the plain row decides the state.
    val selectedNow = eligible.isNotEmpty() && eligible.all { selected[it] == true }
    Row(modifier = Modifier.fillMaxWidth().padding(start = indent), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = selectedNow, onCheckedChange = { on ->
            if (on) eligible.forEach { selected[it] = true } else unlocked.forEach { selected[it] = false }
        }, enabled = eligible.isNotEmpty())
        Row(modifier = Modifier.weight(1f).clickable(onClick = onToggle), verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = if (expanded) Icons.Filled.KeyboardArrowDown else Icons.Filled.KeyboardArrowRight,
                contentDescription = if (expanded) "Collapse $label" else "Expand $label",
                tint = if (emphasize) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                text = "$label ($count)",
                color = if (emphasize) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                fontWeight = if (emphasize) FontWeight.SemiBold else FontWeight.Normal,
                style = if (emphasize) MaterialTheme.typography.titleSmall else MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/** Background tint for rows that are too big to send. */
@Composable
fun tooBigTint(): Color = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.45f)

@Composable
private fun ItemRow(
    item: ContentPublisher.ShareItem,
    selected: SnapshotStateMap<String, Boolean>,
    renames: SnapshotStateMap<String, String>?,
    indent: Dp,
) {
    // The item's own line, followed by what its switch brings along, if anything.
    Column(modifier = Modifier.fillMaxWidth()) {
        ItemLine(item, selected, renames, indent)
        // The links section only appears for items that have links.
        if (item.links.isNotEmpty()) LinkedItems(item, selected, indent)
    }
}

/**
 * What one switch brings with it: a summary line that, when there is anything offered, opens a list of
 * the linked items. Items that would be sent or are already there get their own switch; the others only
 * show their title and note.
 */
@Composable
private fun LinkedItems(
    item: ContentPublisher.ShareItem,
    selected: SnapshotStateMap<String, Boolean>,
    indent: Dp,
) {
    // Keyed on the item id, so a row that now shows a different item starts collapsed again.
    var open by remember(item.id) { mutableStateOf(false) }
    // With linksAlone, the linked items behave as if the parent were selected even when its own
    // box is clear.
    val parentSelected = selected[item.id] == true || item.linksAlone
    val linkedItems = ModuleDataLinks.offered(item.links, item.linksAlone)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = indent + 48.dp)
            .then(if (linkedItems.isNotEmpty()) Modifier.clickable { open = !open } else Modifier)
            .testTag("share_links:${item.id}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (linkedItems.isNotEmpty()) {
            Icon(
                imageVector = if (open) Icons.Filled.KeyboardArrowDown else Icons.Filled.KeyboardArrowRight,
                contentDescription = if (open) "Hide the linked items" else "Show the linked items",
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            // Takes the arrow icon's default 24dp width, so summaries line up whether or not they
            // can open.
            Spacer(Modifier.width(24.dp))
        }
        // A null summary shows as an empty line, which still holds the arrow or spacer.
        Text(
            text = ModuleDataLinks.summary(item.links, item.linksAlone).orEmpty(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // The summary row always shows; the child list appears only once opened, and never when
    // nothing is offered.
    if (!open || linkedItems.isEmpty()) return
    linkedItems.forEach { child ->
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = indent + 56.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only linked items that would be sent or are already there get a switch. Every other
            // state shows just its title and note.
            if (child.state == ModuleDataLinks.State.SEND || child.state == ModuleDataLinks.State.ALREADY_THERE) {
                // The tick is derived from the parent state and the child's own entry, which is
                // null until the user touches it.
                val childSelected = ModuleDataLinks.ticked(child, parentSelected, selected[child.key])
                Checkbox(
                    checked = childSelected,
                    onCheckedChange = { selected[child.key] = it },
                    modifier = Modifier.testTag("share_item:${child.key}"),
                    enabled = ModuleDataLinks.enabled(child, parentSelected),
                )
            } else {
                // No switch to offer; keep the space so titles line up.
                Spacer(Modifier.width(48.dp))
            }
            Column(modifier = Modifier.weight(1f).padding(vertical = 4.dp)) {
                Text(child.title, style = MaterialTheme.typography.bodyMedium, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
                val note = ModuleDataLinks.note(child)
                if (note != null) Text(note, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * One share item's line: its switch, then either a rename field or its title with an optional detail
 * line. Too-big rows get a tinted background.
 */
@Composable
private fun ItemLine(item: ContentPublisher.ShareItem, selected: SnapshotStateMap<String, Boolean>, renames: SnapshotStateMap<String, String>?, indent: Dp) {
    // Dimmed by the mark, not by whether the row can be chosen.
    val alpha = if (item.mark == ContentPublisher.ShareItem.Mark.AS_OF || item.mark == ContentPublisher.ShareItem.Mark.UNCHECKED) GREYED_ALPHA else 1f
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = indent)
            .then(if (item.mark == ContentPublisher.ShareItem.Mark.TOO_BIG) Modifier.background(tooBigTint(), RoundedCornerShape(6.dp)) else Modifier)
            .alpha(alpha)
            .testTag("share_row:${item.id}:${item.mark.name}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An id missing from the map reads as unchecked.
        val checked = selected[item.id] == true
        // Locked rows cannot be toggled by the user.
        val canToggle = !item.locked
        // A locked row still shows whatever the map holds for it; it just cannot be changed here.
        Checkbox(checked = checked, onCheckedChange = { selected[item.id] = it }, modifier = Modifier.testTag("share_item:${item.id}"), enabled = canToggle)
        // An unedited title shows the item's own title and writes nothing into `renames` until the
        // user types.
        if (renames != null) {
            // The rename field is only editable while the row is selected.
            OutlinedTextField(value = renames[item.id] ?: item.title, onValueChange = { renames[item.id] = it }, modifier = Modifier.weight(1f), enabled = checked, label = { Text(itemTypeLabel(item.kind)) }, singleLine = true)
        } else {
            // The detail line sits below the title, each kept to one line.
            Column(modifier = Modifier.weight(1f)) {
                Text(item.title, style = MaterialTheme.typography.bodyMedium, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
                item.detail?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1) }
            }
        }
    }
}
