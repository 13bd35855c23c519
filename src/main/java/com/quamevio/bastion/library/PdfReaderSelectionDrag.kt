package com.quamevio.bastion.library

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.foundation.gestures.awaitFirstDown

/** Drags the end of the selection to track the finger. While selecting on
 *  the [pageIndex] selection, moves the end to the word nearest the finger
 *  (shifted by the finger-to-line offset) and consumes the position change.
 *  When every pointer has risen, selecting ends. */
internal class PdfReaderSelectionDrag(
    private val pageIndex: Int,
    private val selection: MutableState<PdfSelection?>,
    private val selecting: MutableState<Boolean>,
    private val fingerToLine: MutableState<Offset>,
    private val pageWords: State<List<PdfReadingOrder.Word>>,
) {
    suspend fun AwaitPointerEventScope.invoke() {
        // A down that another handler already consumed still starts tracking.
        awaitFirstDown(requireUnconsumed = false)
        // The Initial pass sees events before Main-pass handlers, so consuming here keeps the page
        // from panning while selecting.
        var event = awaitPointerEvent(PointerEventPass.Initial)
        while (true) {
            val latest = selection.value
            val change = event.changes.firstOrNull()
            // Only the first pointer is followed, and only for a selection on this page.
            if (selecting.value && latest != null && latest.page == pageIndex && change != null && change.pressed && size.width > 0) {
                val fingerX = change.position.plus(fingerToLine.value)
                val nearest = PdfSelectionRules.nearest(
                    pageWords.value,
                    fingerX.x / size.width,
                    fingerX.y / size.height,
                )
                // The state is written only when the end word changes.
                if (nearest >= 0 && nearest != latest.to) selection.value = latest.copy(to = nearest)
                if (change.positionChanged()) change.consume()
            }
            // The gesture ends once every pointer is up.
            if (event.changes.none { pointer -> pointer.pressed }) break
            event = awaitPointerEvent(PointerEventPass.Initial)
        }
        selecting.value = false
    }
}
