/*
 * Draws a map zoom control that switches between step buttons and a vertical slider. The
 * composable does not own the zoom level: it reads `zoom` and reports each new value through
 * `onZoom`, so the caller must pass the updated value back before the label or slider moves. The
 * only local state is the saveable `expanded` flag. Long-pressing the surface or a step button
 * opens the slider, and tapping or long-pressing the level label closes it.
 */
package com.quamevio.bastion.maps

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import kotlin.ranges.ClosedFloatingPointRange
import kotlin.ranges.coerceIn

@Composable
fun MapZoomBar(
    zoom: Float,
    valueRange: ClosedFloatingPointRange<Float>,
    onZoom: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    // rememberSaveable keeps the chosen mode across recreation such as a configuration change.
    var expanded by rememberSaveable { mutableStateOf(false) }
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
        tonalElevation = 4.dp,
        shadowElevation = 4.dp,
    ) {
        // The empty onClick is there because combinedClickable needs one, and long press on any
        // padding around the children flips the mode.
        Column(
            modifier = Modifier
                .combinedClickable(onClick = {}, onLongClick = { expanded = !expanded })
                .padding(horizontal = 2.dp, vertical = 2.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (!expanded) {
                // Collapsed mode: step buttons around the rounded zoom level, clamped to the range.
                StepButton(Icons.Filled.Add, "Zoom in", { onZoom((zoom + 1f).coerceIn(valueRange.start, valueRange.endInclusive)) }, { expanded = true })
                // toInt truncates toward zero, so a zoom of 12.7 shows as z12.
                Text(text = "z${zoom.toInt()}", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                // Clamping still reports a value at the edge; with a range of 2..20 and zoom 2.4,
                // this step calls onZoom(2.0).
                StepButton(Icons.Filled.Remove, "Zoom out", { onZoom((zoom - 1f).coerceIn(valueRange.start, valueRange.endInclusive)) }, { expanded = true })
            } else {
                // Tapping and long-pressing this label both collapse back to the step buttons.
                Box(
                    modifier = Modifier
                        .size(44.dp, 44.dp)
                        .combinedClickable(onClick = { expanded = false }, onLongClick = { expanded = false }),
                    contentAlignment = Alignment.Center,
                ) {
                    // Shows one decimal, so 12.66 appears as z12.7.
                    Text(text = "z%.1f".format(zoom), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                }
                Spacer(Modifier.height(8.dp))
                // Expanded mode: tall vertical slider.
                Box(modifier = Modifier.size(32.dp, 150.dp), contentAlignment = Alignment.Center) {
                    // The slider is measured 150 wide and 32 tall, ignoring the box's swapped
                    // constraints, then rotated -90 degrees to fill the 32x150 box. The range
                    // start therefore sits at the bottom and the end at the top.
                    Slider(
                        value = zoom.coerceIn(valueRange.start, valueRange.endInclusive),
                        onValueChange = onZoom,
                        modifier = Modifier.requiredWidth(150.dp).requiredHeight(32.dp).rotate(-90f),
                        valueRange = valueRange,
                    )
                }
            }
        }
    }
}

/**
 * Tap runs onStep and long press runs onToggleShape, which MapZoomBar uses to open the slider.
 */
@Composable
private fun StepButton(icon: ImageVector, contentDescription: String, onStep: () -> Unit, onToggleShape: () -> Unit) {
    Box(
        modifier = Modifier.size(34.dp).combinedClickable(onClick = onStep, onLongClick = onToggleShape),
        contentAlignment = Alignment.Center,
    ) {
        Icon(imageVector = icon, contentDescription = contentDescription, tint = MaterialTheme.colorScheme.primary)
    }
}
