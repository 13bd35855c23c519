/*
 * Composables laid over the EPUB reader, each drawing from a ReadiumBook or from callbacks the
 * caller passes in. BookScrollbar places its thumb from book.locator and book.fraction, reports
 * whether it is showing through book.scrollbarUp, and calls book.goToFraction when a drag is
 * released. BackFromLinkButton shows only while book.returnTo is set and clears it after a quiet
 * spell. The two dialogs and the picture bar share no state: FootnoteDialog renders HTML text,
 * ZoomPictureDialog keeps its own scale and pan, and PictureHoldBar only forwards taps.
 */
package com.quamevio.bastion.library.readium

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.quamevio.bastion.ui.theme.ForestGreen
import com.quamevio.bastion.ui.theme.GoldLight
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

// The extra overlays the EPUB reader needs: progress grip, footnote, link back,
// picture zoom, picture bar.

/**
 * progress grip — right edge, shown on motion/placement and hidden 1.8 s after,
 * draggable; while dragging, running text shows what's beneath; release jumps
 * to the dragged position.
 */
@Composable
fun BookScrollbar(book: ReadiumBook, modifier: Modifier = Modifier) {
    // dragging is true from drag start until end or cancel; dragFraction is the 0..1 position
    // under the finger and stands in for book.fraction while dragging.
    var visible by remember { mutableStateOf(false) }
    var dragging by remember { mutableStateOf(false) }
    var dragFraction by remember { mutableFloatStateOf(0f) }
    val locator = book.locator

    // show on motion/placement, hide 1.8 s after stop (a drag keeps it showing).
    LaunchedEffect(locator, dragging) {
        // the effect restarts on each new locator or dragging change, cancelling any pending
        // delay; with no locator yet the grip never appears.
        if (book.locator == null) return@LaunchedEffect
        visible = true
        // when a drag starts the effect restarts and skips the delay, so visible stays true; when
        // the drag ends it restarts again and the 1800 ms countdown begins afresh.
        if (!dragging) { delay(1800); visible = false }
    }
    // rerun whenever either flag changes, so book.scrollbarUp matches what AnimatedVisibility is
    // showing.
    LaunchedEffect(visible, dragging) {
        book.scrollbarUp = visible || dragging
    }

    AnimatedVisibility(
        visible = visible || dragging, modifier = modifier.fillMaxHeight(),
        enter = fadeIn(), exit = fadeOut(),
    ) {
        // the box is 220 dp wide so the drag label fits left of the 36 dp touch strip; only that
        // strip takes gestures.
        BoxWithConstraints(Modifier.fillMaxHeight().width(220.dp)) {
            val density = LocalDensity.current
            // the thumb travels trackPx - thumbPx; e.g. with a 1000 px track, a 150 px thumb and
            // fraction 0.4 it sits (1000 - 150) * 0.4 = 340 px from the top.
            val trackPx = with(density) { maxHeight.toPx() }
            val thumbPx = with(density) { 56.dp.toPx() }
            val thumbOffset = ((trackPx - thumbPx) * (if (dragging) dragFraction else book.fraction)).roundToInt()

            Box(
                Modifier.align(Alignment.TopEnd).fillMaxHeight().width(36.dp).testTag("reader_scrollbar")
                    .pointerInput(book) {
                        // the finger's y is treated as the thumb's centre and clamped to 0..1;
                        // with the numbers above, a touch at y = 500 gives (500 - 75) / 850 = 0.5,
                        // and one at y = 20 goes negative and clamps to 0. A cancelled drag only
                        // clears dragging, so only a completed drag moves the book.
                        detectVerticalDragGestures(
                            onDragStart = { o: Offset ->
                                dragging = true
                                dragFraction = ((o.y - thumbPx / 2f) / (trackPx - thumbPx)).coerceIn(0f, 1f)
                            },
                            onVerticalDrag = { change, _ ->
                                change.consume()
                                dragFraction = ((change.position.y - thumbPx / 2f) / (trackPx - thumbPx)).coerceIn(0f, 1f)
                            },
                            // release jumps to the dragged position
                            onDragEnd = { book.goToFraction(dragFraction); dragging = false },
                            onDragCancel = { dragging = false },
                        )
                    },
            ) {
                // while dragging the thumb widens from 6 to 10 dp and grows more opaque; the
                // lambda form of offset moves it without recomposing.
                Box(
                    Modifier.align(Alignment.TopEnd).offset { IntOffset(0, thumbOffset) }.padding(end = 4.dp)
                        .width(if (dragging) 10.dp else 6.dp).height(56.dp)
                        .background(GoldLight.copy(alpha = if (dragging) 0.95f else 0.7f), RoundedCornerShape(5.dp)),
                )
            }
            if (dragging) {
                Text(
                    book.describe(dragFraction),
                    modifier = Modifier.align(Alignment.TopEnd)
                        .offset {
                            // the label sits 44 dp in from the right edge, clear of the 36 dp
                            // strip, and its top is 24 dp above the thumb's centre so it rides
                            // alongside the thumb.
                            IntOffset(-44.dp.roundToPx(), (thumbOffset + thumbPx / 2f - 24.dp.toPx()).roundToInt())
                        }
                        .widthIn(max = 170.dp).background(ForestGreen, RoundedCornerShape(8.dp))
                        .padding(horizontal = 10.dp, vertical = 6.dp).testTag("reader_scrollbar_label"),
                    color = GoldLight, fontSize = 14.sp, maxLines = 3,
                )
            }
        }
    }
}

/** footnote dialog: Go to note or Close. */
@Composable
fun FootnoteDialog(html: String, onGo: () -> Unit, onDismiss: () -> Unit) {
    // keyed on html, so parsing reruns only when the note changes; if fromHtml throws, the raw
    // string is shown as plain text.
    val text = remember(html) { runCatching { AnnotatedString.fromHtml(html) }.getOrElse { AnnotatedString(html) } }
    // the body is capped at 360 dp and scrolls for long notes; tapping outside or pressing back
    // calls onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("reader_footnote"),
        title = { Text(text = "Footnote", style = MaterialTheme.typography.titleMedium) },
        text = { Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) { Text(text = text, modifier = Modifier.testTag("reader_footnote_text"), style = MaterialTheme.typography.bodyLarge) } },
        // Close is the labeled escape.
        dismissButton = { TextButton(onClick = onGo) { Text(text = "Go to note") } },
        confirmButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.testTag("reader_footnote_close")) { Text(text = "Close") }
        },
    )
}

/**
 * picture zoom: double-tap zooms in or back to normal, pinch zooms (1x to 8x)
 * and pans while zoomed; close by button or back.
 */
@Composable
fun ZoomPictureDialog(picture: ImageBitmap, onDismiss: () -> Unit) {
    // scale stays within 1..8; offset is the pan in pixels, applied through graphicsLayer.
    var scale by remember { mutableFloatStateOf(1f) }
    var offset by remember { mutableStateOf(Offset.Zero) }
    val zoomState = rememberTransformableState { zoomChange, panChange, _ ->
        scale = (scale * zoomChange).coerceIn(1f, 8f)
        // at 1x the pan is forced back to zero, so pinching down to normal size also recentres the
        // picture.
        offset = if (scale == 1f) Offset.Zero else offset + panChange
    }

    // usePlatformDefaultWidth = false lets the black backdrop cover the full screen.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black).testTag("reader_picture")) {
            // the gesture modifiers come before graphicsLayer, so gestures are read in the
            // untransformed box and pan deltas map straight onto translation pixels.
            Image(
                picture, contentDescription = "Picture",
                modifier = Modifier.fillMaxSize()
                    .pointerInput(Unit) {
                        // double-tap toggles between normal size and 2.5x
                        detectTapGestures(
                            onDoubleTap = {
                                if (scale > 1f) {
                                    // resetting offset with scale returns the picture to its
                                    // fitted, centred position.
                                    scale = 1f; offset = Offset.Zero
                                } else {
                                    // offset is already zero at 1x, so the 2.5x zoom is centred.
                                    scale = 2.5f
                                }
                            },
                        )
                    }
                    .transformable(zoomState)
                    .graphicsLayer(scaleX = scale, scaleY = scale, translationX = offset.x, translationY = offset.y),
                contentScale = ContentScale.Fit,
            )
            // declared after the image, so it draws above it; statusBarsPadding keeps it clear of
            // the status bar.
            IconButton(
                onClick = onDismiss,
                modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(8.dp).testTag("reader_picture_close"),
            ) { Icon(Icons.Filled.Close, contentDescription = "Close picture", tint = Color.White) }
        }
    }
}

/**
 * a link is an excursion: this labeled button leads back to where the link
 * was followed; after 30 s the return point is dropped if it is still the
 * same one, so the excursion can't stick.
 */
@Composable
fun BackFromLinkButton(book: ReadiumBook, modifier: Modifier = Modifier) {
    // returnTo is both the visibility switch and the timer key; while it is null nothing is drawn.
    val epoch = book.returnTo ?: return
    // a new return point cancels the running timer and starts a fresh 30 s.
    LaunchedEffect(epoch) {
        kotlinx.coroutines.delay(30_000)
        // compared against the captured value, so a return point set during the wait is left
        // alone.
        if (book.returnTo == epoch) book.returnTo = null // the lull springs the excursion back
    }
    // solid green + gold.
    Button(
        onClick = { book.goBackFromLink() },
        modifier = modifier.padding(start = 16.dp, bottom = 16.dp).testTag("reader_link_back"),
        colors = ButtonDefaults.buttonColors(containerColor = ForestGreen, contentColor = GoldLight),
    ) {
        // the two leading spaces in the label give the gap after the 18 dp icon.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back from link", modifier = Modifier.size(18.dp))
        Text(text = "  Back")
    }
}

/** the picture hold bar: Highlight as picture and Close. */
@Composable
fun PictureHoldBar(onHighlight: () -> Unit, onClose: () -> Unit) {
    // the bar holds no state and never closes itself; the caller decides what each tap does.
    Row(
        Modifier.fillMaxWidth().background(ForestGreen).padding(start = 16.dp, end = 4.dp).testTag("reader_picture_bar"),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
    ) {
        // weight 1f lets the label take the spare width, pushing both buttons to the right end.
        Text("Picture", modifier = Modifier.weight(1f), color = GoldLight, fontSize = 14.sp)
        TextButton(onClick = onHighlight, modifier = Modifier.testTag("reader_picture_highlight")) { Text("Highlight as picture") }
        IconButton(onClick = onClose) { Icon(Icons.Filled.Close, contentDescription = "Close panel", tint = GoldLight) }
    }
}
