/*
 * Draws a circular emergency button over the whole screen area, placed by a pixel offset held in
 * two float states. The states start from saved preferences, follow long-press drags clamped to
 * the screen, and are written back when a drag ends. A route check and the suppressed flag can
 * stop it from being drawn at all.
 */
package com.quamevio.bastion.core.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.quamevio.bastion.core.tutorial.tutorialTarget
import com.quamevio.bastion.ui.theme.ForestGreen
import kotlin.math.roundToInt

// Routes (matched by their first path segment) on which the FAB is not shown.
val fabHiddenRoutes = setOf("reader", "map_viewer", "tools_panel")

/**
 * A floating Emergency button. It is hidden when [suppressed] is set or the
 * current route is in [fabHiddenRoutes].
 *
 * The FAB can be moved with a long-press and drag; its position is kept in
 * shared preferences and clamped to the available space.
 */
@Composable
fun EmergencyFab(currentRoute: String?, suppressed: Boolean, onEmergencyClick: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("bastion_prefs", 0) }
    if (suppressed) return
    // Only the first path segment is compared, so "reader/12" is hidden like "reader"; a null
    // route never matches.
    if (fabHiddenRoutes.any { currentRoute?.substringBefore('/') == it }) return
    
    val accent = EmergencyButtonStyle.accent.collectAsState().value.color
    val density = LocalDensity.current
    
    // Pixel sizes come from the current density, so the button keeps the same dp size on every
    // screen.
    val fabSizePx = with(density) { 56.dp.toPx() }
    val marginPx = with(density) { 16.dp.toPx() }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The largest offsets that keep the whole 56 dp button inside the box.
        val maxX = constraints.maxWidth - (fabSizePx)
        val maxY = constraints.maxHeight - (fabSizePx)
        
        // With nothing saved, the button sits one margin from the right edge; a saved value from a
        // larger screen is clamped into range. These states are created once, so later size
        // changes only take effect through the clamping in drag.
        val dragX = remember { mutableFloatStateOf(prefs.getFloat("fab_x", maxX - marginPx).coerceIn(0f, maxX)) }
        // The default y is one margin plus a further 80 dp above the bottom edge.
        val dragY = remember { mutableFloatStateOf(prefs.getFloat("fab_y", (maxY - marginPx - with(density) { 80.dp.toPx() })).coerceIn(0f, maxY)) }
        
        FloatingActionButton(
            onClick = onEmergencyClick,
            modifier = Modifier
                .size(56.dp)
                .offset {
                    // Reading the state inside the offset lambda moves the button during layout
                    // without recomposing it.
                    IntOffset(
                        dragX.floatValue.roundToInt(),
                        dragY.floatValue.roundToInt()
                    )
                }
                .tutorialTarget("emergency_fab")
                .testTag("emergency_fab")
                .border(2.dp, accent, CircleShape)
                .pointerInput(maxX, maxY) {
                    // The key on maxX and maxY restarts this detector when the box is resized, so
                    // drags clamp to the new bounds.
                    detectDragGesturesAfterLongPress(
                        onDragEnd = {
                            prefs.edit()
                                .putFloat("fab_x", dragX.floatValue)
                                .putFloat("fab_y", dragY.floatValue)
                                .apply()
                        },
                    ) { change, amount ->
                        change.consume()
                        // Consumes the change so that parents do not also react to the drag, then
                        // clamps each axis separately, so the button slides along an edge instead
                        // of stopping.
                        dragX.floatValue = (dragX.floatValue + amount.x).coerceIn(0f, maxX)
                        dragY.floatValue = (dragY.floatValue + amount.y).coerceIn(0f, maxY)
                    }
                },
            shape = CircleShape,
            containerColor = ForestGreen,
            contentColor = accent,
            elevation = FloatingActionButtonDefaults.elevation(defaultElevation = 6.dp)
        ) {
            // The icon is tinted with the same accent colour as the border and the content colour.
            Icon(
                imageVector = Icons.Filled.Warning,
                contentDescription = "Emergency",
                tint = accent
            )
        }
    }
}
