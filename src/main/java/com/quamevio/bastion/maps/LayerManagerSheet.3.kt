/*
 * Draws one entry of a map layers list and reports every user action upward through callbacks,
 * keyed either by the layer package id or by the whole ResolvedLayer. LayerRow keeps no state of
 * its own. It derives a few flags from the layer's format, base status and tile metadata, and
 * those flags decide which labels, buttons, menu entries and slider appear. Menu actions are first
 * collected as MenuLine values and then handed to RowMenu, which owns the only remembered state in
 * the file: whether the dropdown is open.
 */
package com.quamevio.bastion.maps

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quamevio.bastion.maps.MBTilesProvider.TileMeta
import com.quamevio.bastion.maps.MapsViewModel.ResolvedLayer
import com.quamevio.bastion.maps.model.MapFormat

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
            // The "More" button is drawn even when menuItems is empty, for example for a base
            // layer with no area, no overlay format and no recall. In that case it opens an empty
            // dropdown.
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
    IconButton(onClick = { open = true }) {
        Icon(
            Icons.Filled.MoreVert,
            contentDescription = "More",
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
    /**
     * Tapping outside the menu or pressing back runs onDismissRequest, which only closes the menu
     * and triggers no action.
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
