/*
 * Handles the tap-style gestures on a single PDF page and writes their results into zoom,
 * selection, highlight and navigation state owned by the caller. The zoom and selection states
 * written here are shared with the rest of the reader. A long-press seeds a one-word selection and
 * raises the selecting flag, which PdfReaderSelectionDrag then reads to extend the selection's end
 * while the finger moves. Every hit test works on coordinates scaled to the page size, so a tap at
 * (540, 960) on a 1080×1920 page is looked up at (0.5, 0.5).
 */
package com.quamevio.bastion.library

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import com.quamevio.bastion.database.HighlightEntity
import com.quamevio.bastion.pdfium.PdfLink

/** Tap gestures on a page: double-tap toggles zoom, long-press starts a
 *  word selection, and a tap clears an active selection, marks a tapped
 *  highlight, follows an internal or web link, or toggles the chrome. */
internal class PdfReaderGestures(
    private val highlightMode: MutableState<Boolean>,
    private val scale: MutableFloatState,
    private val offsetX: MutableFloatState,
    private val offsetY: MutableFloatState,
    private val pageIndex: Int,
    private val pageWords: State<List<PdfReadingOrder.Word>>,
    private val selection: MutableState<PdfSelection?>,
    private val noWords: MutableState<Boolean>,
    private val selecting: MutableState<Boolean>,
    private val fingerToLine: MutableState<Offset>,
    private val viewModel: DocumentReaderViewModel,
    private val pageCount: Int,
    private val onWebLink: (String) -> Unit,
    private val onToggleChrome: () -> Unit,
    private val highlights: State<List<HighlightEntity>>,
    private val tappedHighlight: MutableState<String?>,
    private val links: State<List<PdfLink>>,
) {
    suspend operator fun invoke(scope: PointerInputScope) {
        // Highlight mode is read once, when invoked, not on each tap.
        if (highlightMode.value) return
        // These locals point at the same state holders, so writes inside the callbacks reach the
        // caller's state.
        val doubleTapScale = scale; val doubleTapOffsetX = offsetX; val doubleTapOffsetY = offsetY
        val pageIndexLocal = pageIndex
        val pageWordsRef = pageWords
        val tapSelection = selection; val tapNoWords = noWords; val tapSelecting = selecting; val tapFingerToLine = fingerToLine
        val tapViewModel = viewModel; val tapPageCount = pageCount; val webLinkCallback = onWebLink; val chromeCallback = onToggleChrome
        val tapHighlights = highlights; val tapTappedHighlight = tappedHighlight; val linksRef = links
        scope.detectTapGestures(
            onDoubleTap = {
                if (doubleTapScale.floatValue > 1.01f) {
                    // Anything above 1.01 counts as zoomed, so a scale of 1.005 zooms in to 2.5
                    // instead of resetting; the reset also recentres the page.
                    doubleTapScale.floatValue = 1f; doubleTapOffsetX.floatValue = 0f; doubleTapOffsetY.floatValue = 0f
                } else {
                    doubleTapScale.floatValue = 2.5f
                }
            },
            onLongPress = { down ->
                if (scope.size.width > 0 && scope.size.height > 0) {
                    // The size guard keeps the division from running on a zero-sized layout.
                    val word = PdfSelectionRules.wordAt(
                        pageWordsRef.value,
                        down.x / scope.size.width,
                        down.y / scope.size.height,
                    )
                    // A negative index means no word was found, so any selection is dropped and
                    // the no-words flag is raised.
                    if (word < 0) {
                        tapSelection.value = null; tapNoWords.value = true
                    } else {
                        // The finger-to-line offset is zeroed so the drag starts from the finger's
                        // own position, and selecting lets the drag handler move the selection's
                        // end.
                        tapNoWords.value = false; tapSelecting.value = true; tapFingerToLine.value = Offset.Zero
                        // The selection starts and ends on the long-pressed word.
                        tapSelection.value = PdfSelection(pageIndexLocal, pageWordsRef.value, word, word)
                    }
                }
            },
            onTap = { tap ->
                val activeSelection = tapSelection.value
                if (activeSelection != null) {
                    // While a selection is active, a tap only clears it; highlights, links and the
                    // chrome are not checked.
                    tapSelection.value = null
                } else {
                    // A tap on a highlight marks it as tapped, ahead of the
                    // link and chrome fall-through below.
                    val pageSize = scope.size
                    val hit = if (pageSize.width > 0 && pageSize.height > 0) {
                        HighlightWhere.pdfAt(
                            tapHighlights.value,
                            pageIndexLocal,
                            tap.x / pageSize.width,
                            tap.y / pageSize.height,
                        )
                    } else null
                    if (hit != null) {
                        tapTappedHighlight.value = hit.id
                        // Returns from the onTap callback only, so a highlight hit takes priority
                        // over links and the chrome toggle.
                        return@detectTapGestures
                    }
                    val link = if (pageSize.width > 0 && pageSize.height > 0) {
                        PdfLinkRules.hit(
                            linksRef.value,
                            tap.x / pageSize.width,
                            tap.y / pageSize.height,
                        )
                    } else null
                    val page = link?.page
                    when {
                        // The target is clamped to a valid page: with 10 pages a link to page 12
                        // goes to 9, and with 0 pages the bound stays at 0 rather than -1.
                        page != null -> tapViewModel.leapTo(page.coerceIn(0, (tapPageCount - 1).coerceAtLeast(0)))
                        // A page target wins over a URI; with neither, or a zero page size, the
                        // chrome toggles.
                        link?.uri != null -> webLinkCallback(link.uri!!)
                        else -> chromeCallback()
                    }
                }
            },
        )
    }
}
