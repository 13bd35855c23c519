/*
 * Holds a one-page word selection and draws it: the chosen words' merged line rectangles are
 * painted over the page, and two draggable grips sit at the selection's outer word edges.
 * Positions arrive as page fractions and are scaled by the measured layer size, so grips appear
 * only after the first measurement. Each grip's pointer loop reports the touch offset from its
 * line's middle through onGrab, swallows the drag, and calls onRelease once every pointer lifts.
 * The action bars below are plain rows of buttons wired to caller callbacks, and pdfTextRects
 * turns stored JSON into NormRect lists.
 */
package com.quamevio.bastion.library

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quamevio.bastion.library.pdfsearch.NormRect
import com.quamevio.bastion.ui.theme.ForestGreen
import com.quamevio.bastion.ui.theme.GoldLight
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * A text selection on one page: anchor ([from]) and focus ([to]) word indices, in
 * either order.
 */
data class PdfSelection(val page: Int, val words: List<PdfReadingOrder.Word>, val from: Int, val to: Int) {
    /**
     * Sorted ends, so from 7 and to 3 give first 3 and last 7.
     */
    val first: Int get() = min(from, to)
    val last: Int get() = max(from, to)

    /** The words between the ends, inclusive. */
    val chosen: List<PdfReadingOrder.Word> get() = words.subList(first, last + 1)
}

/**
 * Grip radius at zoom 1; SelectionHandle divides it by the zoom, so at zoom 2 it is 5.5dp in page
 * pixels.
 */
private val GRIP_RADIUS = 11.dp

// Wide touch target: still wider than the grip so it is easy to catch.
private val TOUCH_WIDTH = 40.dp

/**
 * The handle colour at partial alpha, filled over each merged line of chosen words.
 */
private val SelectionFill = Color(0x5500B8D4)
private val SelectionHandleColor = Color(0xFF00B8D4)

/** Reads the page's text rectangles from JSON; empty when missing or malformed. */
fun pdfTextRects(json: String?): List<NormRect> = runCatching {
    // Because runCatching is inline, this returns from pdfTextRects itself, before any parsing.
    if (json == null) return emptyList()
    // A missing "rects" key, a short inner array or a non-number throws inside runCatching, so one
    // bad entry discards every rectangle, not just itself.
    val rects = JSONObject(json).getJSONArray("rects")
    (0 until rects.length()).map { i ->
        val r = rects.getJSONArray(i)
        // Values are taken as left, top, right, bottom, the same argument order
        // PdfSelectionRules.lines uses to build NormRect.
        NormRect(
            r.getDouble(0).toFloat(),
            r.getDouble(1).toFloat(),
            r.getDouble(2).toFloat(),
            r.getDouble(3).toFloat(),
        )
    }
}.getOrDefault(emptyList())

/** The page's selection highlight and its two handles. */
@Composable
fun PdfSelectionLayer(
    selection: PdfSelection,
    modifier: Modifier,
    zoom: Float,
    held: Int?,
    onGrab: (handle: Int, front: Boolean, grab: Offset) -> Unit,
    onRelease: () -> Unit,
) {
    // Starts at zero and is filled by onSizeChanged; handle placement needs pixels, while the
    // highlight Canvas reads its own size.
    var pageSize by remember { mutableStateOf(IntSize.Zero) }
    Box(
        modifier
            .onSizeChanged { pageSize = it }
            .testTag("pdf_selection_${selection.page}"),
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(Modifier.matchParentSize()) {
            for (r in PdfSelectionRules.lines(selection.chosen)) {
                drawRect(
                    color = SelectionFill,
                    topLeft = Offset(r.left * size.width, r.top * size.height),
                    size = Size(
                        (r.right - r.left) * size.width,
                        (r.bottom - r.top) * size.height,
                    ),
                )
            }
        }
        // Before the first measurement the width is zero, so the grips are skipped rather than
        // piled at the origin; the size change recomposes and draws them.
        if (pageSize.width <= 0) return@Box
        // While a handle is held it tracks the focus: held 0 with from 2 and to 9 puts handle 0 on
        // word 9, even after the drag crosses the anchor.
        val (startI, endI) = PdfSelectionRules.handleWords(selection, held)
        for ((handle, I) in listOf(0 to startI, 1 to endI)) {
            val otherI = if (handle == 0) endI else startI
            // The handle on the lower word index is the front one, and a tie goes to handle 0; so
            // when a dragged end crosses the anchor, its handle flips shape, tag and label.
            val front = I < otherI || (I == otherI && handle == 0)
            val w = selection.words[I]
            // The wrapped onGrab is remembered on onGrab, handle and front, so the lambda is
            // rebuilt only when one of them changes.
            SelectionHandle(
                word = w,
                front = front,
                pageSize = pageSize,
                zoom = zoom,
                tag = if (front) "pdf_sel_handle_start" else "pdf_sel_handle_end",
                label = if (front) "Move the selection's start" else "Move the selection's end",
                onGrab = remember(onGrab, handle, front) { { grab -> onGrab(handle, front, grab) } },
                onRelease = onRelease,
            )
        }
    }
}

@Composable
private fun SelectionHandle(
    word: PdfReadingOrder.Word,
    front: Boolean,
    pageSize: IntSize,
    zoom: Float,
    tag: String,
    label: String,
    onGrab: (Offset) -> Unit,
    onRelease: () -> Unit,
) {
    val density = LocalDensity.current
    // Zoom below 1 is treated as 1, so grips shrink as zoom grows but never grow past their base
    // size.
    val z = zoom.coerceAtLeast(1f)
    val baseRadius = with(density) { GRIP_RADIUS.toPx() }
    val touchWidth = with(density) { TOUCH_WIDTH.toPx() }
    val radius = baseRadius / z
    val gripSize = 2f * radius
    // With these constants the touch width 40/z always exceeds the grip diameter 22/z; the max
    // only matters if the constants change.
    val hitW = kotlin.math.max(gripSize, touchWidth / z)

    val topPx = word.top * pageSize.height
    val bottomPx = word.bottom * pageSize.height
    // Floored at one pixel so a zero-height word still gets a box of positive height.
    val lineH = (bottomPx - topPx).coerceAtLeast(1f)
    val x = if (front) word.left * pageSize.width else word.right * pageSize.width
    val stem = radius * 0.4f
    val hitH = lineH + gripSize + stem

    // A front box starts grip plus stem above the line, placing the grip over it with the tail
    // down through the line; a back box starts at the line's top so its grip hangs below.
    val boxTop = if (front) topPx - gripSize - stem else topPx
    val offset = IntOffset((x - hitW / 2f).roundToInt(), boxTop.roundToInt())

    // pointerInput(Unit) never restarts, so the gesture reads callbacks and positions through
    // these states; plain captures would keep the first composition's values.
    val grabState by rememberUpdatedState(onGrab)
    val releaseState by rememberUpdatedState(onRelease)
    val lineMid by rememberUpdatedState(Offset(x, (topPx + bottomPx) / 2f))
    val boxOff by rememberUpdatedState(Offset(x - hitW / 2f, boxTop))

    Canvas(
        Modifier
            .offset { offset }
            .size(with(density) { hitW.toDp() }, with(density) { hitH.toDp() })
            .semantics { contentDescription = label }
            .testTag(tag)
            .pointerInput(Unit) {
                // Reports the grab point relative to the line's middle, then
                // swallows the drag until every pointer has lifted.
                awaitEachGesture {
                    // requireUnconsumed false lets the grip catch a press even if another handler
                    // already consumed it.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    down.consume()
                    // down.position is box-local, so adding boxOff gives page pixels: line middle
                    // (100, 50), box at (80, 20) and touch (20, 10) report (0, 20).
                    grabState(lineMid - (boxOff + down.position))
                    while (true) {
                        val changes = awaitPointerEvent().changes
                        // Consuming every change keeps enclosing scroll or zoom handlers from also
                        // acting on the drag.
                        changes.forEach { it.consume() }
                        if (changes.none { it.pressed }) break
                    }
                    releaseState()
                }
            },
    ) {
        // Touching one edge of its line; the tail reaches toward the far edge.
        val cx = size.width / 2f
        // The grip circle sits at the top of a front box and at the bottom of a back one, with the
        // tail reaching the opposite edge.
        val gripCy = if (front) radius else size.height - radius
        val tailY = if (front) size.height else 0f
        val grip = Offset(cx, gripCy)
        // A trapezoid 1.5 radii wide at the grip's centre, narrowing to 0.24 radii at the tail.
        val shape = Path().apply {
            moveTo(cx - radius * 0.75f, gripCy)
            lineTo(cx + radius * 0.75f, gripCy)
            lineTo(cx + radius * 0.12f, tailY)
            lineTo(cx - radius * 0.12f, tailY)
            close()
        }
        drawPath(shape, SelectionHandleColor)
        drawCircle(SelectionHandleColor, radius, grip)
    }
}

/** The bar shown while a selection is live. */
@Composable
fun PdfSelectionBar(
    onHighlight: () -> Unit,
    onCopy: () -> Unit,
    onReadAloud: (() -> Unit)?,
    onSearch: () -> Unit,
    onClose: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(ForestGreen)
            .padding(horizontal = 4.dp)
            .testTag("pdf_selection_bar"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BarAction("Highlight", "pdf_sel_highlight", onHighlight)
        BarAction("Copy", "pdf_sel_copy", onCopy)
        // The read-aloud action appears only when a callback is supplied.
        if (onReadAloud != null) {
            BarAction("Read from here", "pdf_sel_aloud", onReadAloud, "Read aloud from here")
        }
        BarAction("Search", "pdf_sel_search", onSearch, "Search in book")
        // The weighted empty box pushes the close button to the row's end.
        Box(Modifier.weight(1f))
        IconButton(
            onClose,
            Modifier.testTag("pdf_sel_close"),
        ) { Icon(Icons.Filled.Close, "Close selection", tint = GoldLight) }
    }
}

@Composable
private fun BarAction(text: String, tag: String, onClick: () -> Unit, label: String = text) {
    TextButton(onClick, Modifier.testTag(tag).semantics { contentDescription = label }) {
        Text(text, color = GoldLight, fontSize = 14.sp)
    }
}

/**
 * Shown when there are no words to select. Offers highlighting the area
 * instead.
 */
@Composable
fun PdfNoWordsBar(onHighlightArea: () -> Unit, onClose: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(ForestGreen)
            .padding(start = 16.dp, end = 4.dp)
            .testTag("pdf_no_words"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "No words here",
            Modifier.weight(1f),
            color = GoldLight,
            fontSize = 14.sp,
        )
        TextButton(
            onClick = onHighlightArea,
            modifier = Modifier.testTag("pdf_no_words_highlight"),
        ) { Text("Highlight area", color = GoldLight, fontSize = 14.sp) }
        IconButton(onClose) { Icon(Icons.Filled.Close, "Close", tint = GoldLight) }
    }
}
