/*
 * Turns a drag on one page into a rectangle in page-relative coordinates. During the drag it
 * writes the start and current pointer positions into shared state, which a caller can read to
 * draw the live box. On end it clears both, scales the box by the page size and publishes it with
 * the page index in pendingRegion. Cancel only clears.
 */
package com.quamevio.bastion.library

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class PdfDragRegionHandler(
    private val dragStart: MutableState<Offset?>,
    private val dragNow: MutableState<Offset?>,
    private val pageIndex: Int,
    private val pendingRegion: MutableState<Pair<Rect, Int>?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragStart = { offset ->
                dragStart.value = offset
                dragNow.value = offset
            },
            onDragEnd = {
                val s = dragStart.value
                val n = dragNow.value
                dragStart.value = null
                dragNow.value = null
                if (s != null && n != null && size.width > 0 && size.height > 0) {
                    // Region normalized to the page size; very small drags are ignored
                    val x0 = (minOf(s.x, n.x) / size.width).coerceIn(0f, 1f)
                    val y0 = (minOf(s.y, n.y) / size.height).coerceIn(0f, 1f)
                    val x1 = (maxOf(s.x, n.x) / size.width).coerceIn(0f, 1f)
                    // Clamping to 0..1 keeps the box on the page even when the finger leaves its
                    // bounds.
                    val y1 = (maxOf(s.y, n.y) / size.height).coerceIn(0f, 1f)
                    // Example: on a 1000 px wide page, a drag from x 100 to 115 spans 0.015 of the
                    // width, so nothing is published.
                    if (x1 - x0 > 0.02f && y1 - y0 > 0.005f) {
                        pendingRegion.value = Rect(x0, y0, x1, y1) to pageIndex
                    }
                }
            },
            onDragCancel = {
                dragStart.value = null
                dragNow.value = null
            },
            onDrag = { change, _ -> change.consume(); dragNow.value = change.position },
        )
    }
}
