package com.quamevio.bastion.maps

import android.graphics.PointF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.quamevio.bastion.maps.model.CoordinateFormat
import com.quamevio.bastion.ui.TypingDialogProperties
import com.quamevio.bastion.ui.theme.PhoenixGold
import kotlin.math.roundToInt
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap

/*
  Three ways to relocate, picked from one menu:

  FINE: a draggable ring on the map; the drag gain runs linearly
  from 0.15 when the finger is slow to 1.2 when it moves fast.

  REPLACE and COORDS: handed back to the caller; COORDS is entered
  through CoordinateEntryDialog.
*/

// drag speed in px/ms, clamped to 0..2, mapped to a gain of 0.15..1.2
fun fineGain(speedPxPerMs: Float) =
    0.15f + 1.05f * (speedPxPerMs.coerceIn(0f, 2f) / 2f)

// a single button opening a menu of the three move modes
@Composable
fun MoveMenuButton(onPick: (MoveMode) -> Unit, modifier: Modifier = Modifier) {
    var open by remember { mutableStateOf(false) }
    Box(modifier) {
        OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
            MoveButtonLabel()
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            DropdownMenuItem(
                text = { FineItemLabel() },
                onClick = { open = false; onPick(MoveMode.FINE) },
            )
            DropdownMenuItem(
                text = { ReplaceItemLabel() },
                onClick = { open = false; onPick(MoveMode.REPLACE) },
            )
            DropdownMenuItem(
                text = { CoordsItemLabel() },
                onClick = { open = false; onPick(MoveMode.COORDS) },
            )
        }
    }
}

@Composable
private fun Hint(text: String) =
    Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)

// a ring drawn at (lat, lng); dragging its touch area moves the position
// with a speed-dependent gain, kept inside the view margins
@Composable
fun FineAdjustOverlay(
    map: MapLibreMap,
    lat: Double, lng: Double,
    viewWidth: Float, viewHeight: Float,
    onMove: (Double, Double) -> Unit,
) {
    val density = LocalDensity.current
    val radius = with(density) { 64.dp.toPx() }
    val margin = with(density) { 24.dp.toPx() }

    // recompose as the map camera pans/zooms, so the ring stays
    // pinned to the coordinate instead of the screen centre.
    var camTick by remember { mutableIntStateOf(0) }
    // The listener is removed when the map changes or the overlay leaves, so an old map stops
    // bumping camTick.
    DisposableEffect(map) {
        val listener = MapLibreMap.OnCameraMoveListener { camTick++ }
        map.addOnCameraMoveListener(listener)
        onDispose { map.removeOnCameraMoveListener(listener) }
    }
    // camTick is a key only so the coordinate is projected again after each camera move.
    val live = remember(camTick, lat, lng) {
        map.projection.toScreenLocation(LatLng(lat, lng)).let { Offset(it.x, it.y) }
    }

    // "frozen": while the user drags, the touch area stays at one
    // anchor point until the gesture ends, so camera moves do not
    // reset it.
    var frozen by remember { mutableStateOf(false) }
    var anchor by remember { mutableStateOf(Offset.Zero) }
    val center = if (frozen) anchor else live
    // The gesture coroutine is keyed only on map and view size, so it reads the latest live point
    // and onMove through these without restarting mid-drag.
    val curLive by rememberUpdatedState(live)
    val curMove by rememberUpdatedState(onMove)

    Canvas(Modifier.fillMaxSize()) {
        // The ring always follows live, while the touch box follows center, which stays at the
        // anchor during a drag.
        drawCircle(Color.Black.copy(.35f), radius, live, style = Stroke(width = 9f))
        drawCircle(PhoenixGold, radius, live, style = Stroke(width = 5f))
        drawCircle(Color.Black.copy(.5f), 9f, live)
        drawCircle(PhoenixGold, 6f, live)
    }

    val sizeDp = with(density) { (radius * 2.4f).toDp() }
    // The touch box is 2.4 × radius square, and offsetting by half of that (1.2 × radius) centres
    // it on center.
    val touch = radius * 1.2f
    Box(
        Modifier
            .offset { IntOffset((center.x - touch).roundToInt(), (center.y - touch).roundToInt()) }
            .size(sizeDp)
            .pointerInput(map, viewWidth, viewHeight) {
                // pos is reset to the live point on each drag start and then builds up in screen
                // pixels, so camera moves during a drag do not feed back into it.
                var pos = Offset.Zero
                detectDragGestures(
                    onDragStart = { pos = curLive; anchor = curLive; frozen = true },
                    onDragEnd = { frozen = false },
                    onDragCancel = { frozen = false },
                ) { change, drag ->
                    change.consume()
                    // Two events can carry the same timestamp, so dt is held at 1 ms or more to
                    // keep the speed division finite.
                    val dt = (change.uptimeMillis - change.previousUptimeMillis).coerceAtLeast(1)
                    val spd = drag.getDistance() / dt
                    // Example: 10 px in 10 ms is 1 px/ms, giving a gain of 0.15 + 1.05 × 0.5 =
                    // 0.675, so the point moves 6.75 px. The result is clamped to the margins,
                    // which needs each view side to be at least 2 × margin (48dp), or coerceIn
                    // throws.
                    val k = fineGain(spd)
                    pos = Offset(
                        (pos.x + drag.x * k).coerceIn(margin, viewWidth - margin),
                        (pos.y + drag.y * k).coerceIn(margin, viewHeight - margin),
                    )
                    // The clamped screen point is turned back into a coordinate, and the caller
                    // gets a new lat/lng for every drag event.
                    map.projection.fromScreenLocation(PointF(pos.x, pos.y)).let {
                        curMove(it.latitude, it.longitude)
                    }
                }
            },
    )
}

// a single-line dialog for typing a position; Save is enabled only
// when the text parses
@Composable
fun CoordinateEntryDialog(initial: String, onDismiss: () -> Unit, onSave: (Double, Double) -> Unit) {
    // `initial` only seeds the field; later changes to it are not tracked.
    var text by remember { mutableStateOf(initial) }
    // Parsing runs only when the text changes, and a null result keeps Save disabled.
    val parsed = remember(text) { CoordinateConverter.parse(text) }
    AlertDialog(
        onDismissRequest = onDismiss,
        properties = TypingDialogProperties,
        title = { CoordinateTitle() },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                label = { CoordinateLabel() },
                supportingText = {
                    Text(
                        when {
                            text.isBlank() -> "e.g. 49.44242, 7.74690 · 32U LV 12345 67890"
                            parsed != null -> CoordinateConverter.format(parsed.first, parsed.second, CoordinateFormat.DD)
                            else -> "Not a position I can read"
                        },
                    )
                },
                isError = text.isNotBlank() && parsed == null,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
        },
        confirmButton = {
            TextButton(onClick = { parsed?.let { onSave(it.first, it.second) } }, enabled = parsed != null) {
                SaveLabel()
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { CancelLabel() }
        },
    )
}

@Composable private fun MoveButtonLabel() = Text("Move")
@Composable private fun FineItemLabel() = Text("Fine adjust")
@Composable private fun ReplaceItemLabel() = Text("Tap new spot")
@Composable private fun CoordsItemLabel() = Text("Enter coordinates")
@Composable private fun CoordinateTitle() = Text("Position")
@Composable private fun CoordinateLabel() = Text("Coordinates")
@Composable private fun SaveLabel() = Text("Save")
@Composable private fun CancelLabel() = Text("Cancel")
