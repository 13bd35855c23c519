/*
 * Handles pinch zoom and panning of a page through shared float states, keeping scale between 1
 * and 5. Offsets are clamped so the scaled page cannot slide past its edges. Each gesture loops
 * over pointer events until no finger is pressed. No transform is applied while selecting.
 */
package com.quamevio.bastion.library

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChanged

internal class PdfPinchZoomHandler(
    private val highlightMode: MutableState<Boolean>,
    private val baseWidthPx: Int,
    private val containerHeightPx: Int,
    private val selecting: MutableState<Boolean>,
    private val scale: MutableFloatState,
    private val offsetX: MutableFloatState,
    private val offsetY: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // This check runs once when the handler starts, not once per gesture.
        if (highlightMode.value) return
        awaitEachGesture {
            // Passing requireUnconsumed as false lets the gesture start even if another handler
            // already consumed the down event.
            awaitFirstDown(requireUnconsumed = false)
            do {
                val event = awaitPointerEvent()
                val pressed = event.changes.count { it.pressed }
                // Pan and zoom only while zoomed in or with more than one finger down
                if (!selecting.value && (scale.floatValue > 1.01f || pressed > 1)) {
                    val zoom = event.calculateZoom()
                    val pan = event.calculatePan()
                    val newScale = (scale.floatValue * zoom).coerceIn(1f, 5f)
                    scale.floatValue = newScale
                    // Near scale 1 the page snaps back to centre by zeroing both offsets.
                    if (newScale <= 1.01f) {
                        offsetX.floatValue = 0f
                        offsetY.floatValue = 0f
                    } else {
                        // Example: with a width of 1000 at scale 2, maxX is 1000 * 1 / 2 = 500, so
                        // the offset stays within -500..500.
                        val maxX = baseWidthPx * (newScale - 1f) / 2f
                        val maxY = containerHeightPx * (newScale - 1f) / 2f
                        offsetX.floatValue = (offsetX.floatValue + pan.x).coerceIn(-maxX, maxX)
                        offsetY.floatValue = (offsetY.floatValue + pan.y).coerceIn(-maxY, maxY)
                    }
                    // Only moved changes are consumed, so other handlers still receive events that
                    // did not move.
                    event.changes.forEach { if (it.positionChanged()) it.consume() }
                }
            } while (event.changes.any { it.pressed })
        }
    }
}
