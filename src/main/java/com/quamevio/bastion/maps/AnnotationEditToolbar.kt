package com.quamevio.bastion.maps

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quamevio.bastion.ui.theme.GoldLight
import com.quamevio.bastion.ui.theme.OnGoldDark
import com.quamevio.bastion.ui.theme.PhoenixGold

/**
 * The annotation edit toolbar. Pin / Route / Polygon / Freehand pick the
 * tool; for the placing tools a "Place:" row picks how a point lands:
 *  - **Tap** — drop it where you tap on the map.
 *  - **Crosshair** — drop it at the crosshair, so the finger never covers the target.
 * Freehand draws continuously, so the place row doesn't apply to it.
 */
@Composable
fun AnnotationEditToolbar(
    activeTool: AnnotationTool,
    draftCount: Int,
    showDraftActions: Boolean,
    canFinish: Boolean,
    showFinish: Boolean = true,
    placeAtCrosshair: Boolean = false,
    onPlaceModeChange: (Boolean) -> Unit = {},
    onPlaceAtCrosshair: () -> Unit = {},
    onSelectTool: (AnnotationTool) -> Unit,
    onUndo: () -> Unit,
    onFinish: () -> Unit,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Freehand draws continuously, so it never uses the Tap/Crosshair choice.
    val placing = activeTool != AnnotationTool.FREEHAND
    // placeAtCrosshair can stay true while Freehand is selected, so it is gated by placing here.
    // The hint and the drop button read this value, and the mode chips read the raw flag only
    // inside the placing row, so the two always agree.
    val crosshairActive = placing && placeAtCrosshair
    val hint = when (activeTool) {
        AnnotationTool.PIN -> when {
            // For pins the running count wins over both instructions. Once one pin is dropped, the
            // crosshair guidance is no longer shown, even in crosshair mode.
            draftCount > 0 -> "Pins dropped: $draftCount"
            crosshairActive -> "Pan to the spot, then tap anywhere to drop at the crosshair"
            else -> "Tap the map to drop a pin"
        }
        // The draft count is appended after a middle dot, e.g. "Tap to add route points · 3".
        AnnotationTool.ROUTE ->
            "${if (crosshairActive) "Tap anywhere to add a point at the crosshair" else "Tap to add route points"} · $draftCount"
        AnnotationTool.POLYGON ->
            "${if (crosshairActive) "Tap anywhere to add a corner at the crosshair" else "Tap to add area corners"} · $draftCount"
        // For Freehand, draftCount counts strokes rather than points.
        AnnotationTool.FREEHAND ->
            if (draftCount == 0) "Drag to draw — keep drawing, then Finish" else "Strokes: $draftCount · Finish when done"
    }
    Surface(
        modifier = modifier, shape = RoundedCornerShape(10.dp), color = PhoenixGold,
        shadowElevation = 6.dp, tonalElevation = 6.dp,
    ) {
        Column(Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // There is one tab per enum entry, in declaration order. A new entry also has to
                // be handled in the hint `when` above, because that expression must be exhaustive
                // or it won't compile.
                AnnotationTool.entries.forEach { t ->
                    ToolTab(label = t.label, selected = t == activeTool, onClick = { onSelectTool(t) })
                }
            }
            // Separate the tool tabs from the rows below.
            Box(
                modifier = Modifier
                    .padding(vertical = 6.dp)
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(Color.Black.copy(alpha = 0.18f)),
            )
            if (placing) {
                Row(
                    Modifier.padding(bottom = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Place:",
                        modifier = Modifier.padding(start = 4.dp, end = 6.dp),
                        style = MaterialTheme.typography.bodySmall, color = Color.Black,
                    )
                    // Both chips derive from one boolean, so exactly one is selected. A click only
                    // reports the choice; the highlight moves only when the caller passes back the
                    // new placeAtCrosshair.
                    ModeChip(
                        label = "Tap",
                        selected = !placeAtCrosshair,
                        onClick = { onPlaceModeChange(false) },
                    )
                    ModeChip(
                        label = "Crosshair",
                        selected = placeAtCrosshair,
                        onClick = { onPlaceModeChange(true) },
                    )
                    // Right-justify the "drop at the crosshair" action; it is only
                    // shown in crosshair mode.
                    Box(modifier = Modifier.weight(1f))
                    // This is the explicit trigger for dropping at the crosshair. It does the same
                    // job as tapping anywhere on the map, which the hint describes.
                    if (crosshairActive) {
                        Button(
                            onClick = onPlaceAtCrosshair,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color.Black, contentColor = PhoenixGold,
                            ),
                        ) {
                            // Pins get "Drop here"; Route and Polygon add a vertex, so they read
                            // "Add point".
                            Text(
                                text = if (activeTool == AnnotationTool.PIN) "Drop here" else "Add point",
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            }
            // Status hint, optional Undo/Finish and the Done action.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight lets the hint take whatever width the buttons leave, so long hints
                // wrap instead of pushing Undo, Finish or Done off the row.
                Text(
                    hint, modifier = Modifier
                        .weight(1f)
                        .padding(start = 4.dp, end = 8.dp),
                    style = MaterialTheme.typography.bodySmall, color = Color.Black,
                )
                // Undo needs at least one draft item. Finish is enabled by the caller's canFinish
                // rather than by draftCount, because the minimum differs per tool. showFinish can
                // hide Finish while keeping Undo.
                if (showDraftActions) {
                    TextButton(onClick = onUndo, enabled = draftCount > 0) { Text("Undo") }
                    if (showFinish) {
                        TextButton(onClick = onFinish, enabled = canFinish) { Text("Finish") }
                    }
                }
                // Thin divider separating the working controls from the [Done] action.
                Box(
                    modifier = Modifier
                        .padding(horizontal = 6.dp)
                        .width(1.dp)
                        .height(24.dp)
                        .background(Color.Black.copy(alpha = 0.28f)),
                )
                // Done uses the light-gold button colours so it reads as an action.
                Button(
                    onClick = onDone,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = GoldLight, contentColor = OnGoldDark,
                    ),
                ) {
                    Text("Done")
                }
            }
        }
    }
}

/** A small selectable mode chip for placement style. */
@Composable
private fun ModeChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val bg = if (selected) Color.Black else Color.Black.copy(alpha = 0.1f)
    val fg = if (selected) PhoenixGold else Color.Black
    Surface(
        modifier = Modifier
            .padding(end = 6.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        color = bg,
        contentColor = fg,
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            style = MaterialTheme.typography.bodySmall,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
        )
    }
}

/**
 * A selectable annotation-tool tab (pin / route / …) for the edit toolbar. All
 * tabs sit on one row; the selected one is black with gold text, the rest are
 * a faint black tint. Rounded top corners with small bottom corners give the tab look.
 */
@Composable
private fun ToolTab(label: String, selected: Boolean, onClick: () -> Unit) {
    // The large top and small bottom radii give the tab look. Selected and idle colours match
    // ModeChip.
    val shape = RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp, bottomStart = 3.dp, bottomEnd = 3.dp)
    val bg = if (selected) Color.Black else Color.Black.copy(alpha = 0.1f)
    val fg = if (selected) PhoenixGold else Color.Black
    Surface(
        modifier = Modifier.clickable(onClick = onClick),
        shape = shape,
        color = bg,
        contentColor = fg,
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 9.dp),
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
        )
    }
}
