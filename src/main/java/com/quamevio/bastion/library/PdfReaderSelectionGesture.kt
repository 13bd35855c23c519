/*
 * Runs the finger-tracking selection drag once per pointer gesture on this page, unless highlight
 * mode was on when invoked, sharing the selection and selecting state that the long-press in
 * PdfReaderGestures sets up.
 */
package com.quamevio.bastion.library

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/** Runs the selection drag for each gesture on the page.
 *  Does nothing in highlight mode. */
internal class PdfReaderSelectionGesture(
    private val highlightMode: MutableState<Boolean>,
    private val pageIndex: Int,
    private val selection: MutableState<PdfSelection?>,
    private val selecting: MutableState<Boolean>,
    private val fingerToLine: MutableState<Offset>,
    private val pageWords: State<List<PdfReadingOrder.Word>>,
) {
    suspend operator fun invoke(scope: PointerInputScope) {
        if (highlightMode.value) return
        // awaitEachGesture restarts its block after all pointers lift, so every gesture gets a
        // fresh drag that first waits for a new down.
        scope.awaitEachGesture {
            // with brings the drag's AwaitPointerEventScope extension into scope so invoke runs
            // against this gesture.
            with(PdfReaderSelectionDrag(pageIndex, selection, selecting, fingerToLine, pageWords)) {
                invoke()
            }
        }
    }
}
