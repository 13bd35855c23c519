/*
 * Renders the guided tour over the screen from three TutorialController flows: the step index, the
 * step list and a map from tag to on-screen Rect. It returns early while no step is active,
 * resolves the step's target and section-tab rects, and paints a dark scrim with spotlight holes
 * on an offscreen layer. TutorialLayout then picks a vertical band that avoids the padded
 * spotlights, and the card is placed inside that band. The card's buttons hand control back to
 * TutorialController's skip, back and next.
 */
package com.quamevio.bastion.core.tutorial

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quamevio.bastion.ui.theme.GoldLight

/**
 * The guided tour, rendered over whatever is on screen. Emits nothing while no step is active.
 * Draws a full-screen scrim with spotlight cut-outs around the current target and section tab,
 * and places the step card in the band computed by [TutorialLayout].
 */
@Composable
fun TutorialOverlay() {
    // A null index means no tour is running, so the composable emits nothing.
    val index by TutorialController.stepIndex.collectAsState()
    val steps by TutorialController.steps.collectAsState()
    val current = index ?: return
    // getOrNull also returns early when the index is outside the current step list, rather than
    // throwing.
    val step = steps.getOrNull(current) ?: return
    val targets by TutorialController.targets.collectAsState()

    // This is null when the step has no targetTag or no rect is registered under that tag yet; the
    // scrim is then drawn without a target hole.
    val targetRect: Rect? = step.targetTag?.let { targets[it] }

    // The current section's tab, unless the step already targets it.
    val sectionTabRect: Rect? = step.section?.tabTag
        ?.takeUnless { it == step.targetTag }
        ?.let { targets[it] }

    // BoxWithConstraints supplies constraints.maxHeight in pixels for the band calculation. The
    // pointerInput is keyed on the step index, so the tap-swallowing detector restarts on every
    // step change.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .testTag("tour_overlay")
            // Swallow taps reaching the screens beneath.
            .pointerInput(current) { detectTapGestures { } },
    ) {
        val density = LocalDensity.current
        // The same padding grows the drawn spotlights and the rects passed to TutorialLayout, so
        // the card's band keeps clear of the visible outlines and not just the raw targets.
        val padPx = with(density) { 6.dp.toPx() }

        // CompositingStrategy.Offscreen makes `Clear` a hole through our scrim only.
        Canvas(
            Modifier
                .fillMaxSize()
                .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen),
        ) {
            // The scrim must be painted first so the later Clear draws have something to cut
            // through. The target is drawn after the section tab, so its outline sits on top if
            // the two overlap.
            drawRect(Color.Black.copy(alpha = 0.72f))
            if (sectionTabRect != null) {
                // The section tab gets a thinner, slightly transparent outline, which keeps it
                // secondary to the step's own target.
                spot(sectionTabRect, padPx, 1.5.dp.toPx(), GoldLight.copy(alpha = 0.85f))
            }
            if (targetRect != null) {
                spot(targetRect, padPx, 2.dp.toPx(), GoldLight)
            }
        }

        // Band for the card, from the safe-drawing limits and the padded spotlight rects.
        val band = TutorialLayout.band(
            constraints.maxHeight.toFloat(),
            WindowInsets.safeDrawing.getTop(density).toFloat(),
            constraints.maxHeight.toFloat() - WindowInsets.safeDrawing.getBottom(density),
            listOfNotNull(targetRect, sectionTabRect).map { it.inflate(padPx) },
            targetRect,
            with(density) { 12.dp.toPx() },
            with(density) { 160.dp.toPx() },
        )
        // Band edges are in pixels and are converted here for the dp modifiers; a band from 200px
        // to 1000px at density 2.5 gives 320dp.
        val bandHeightDp = with(density) { (band.bottom - band.top).toDp() }
        // The alignment decides where the card sits inside the band: against its top, against its
        // bottom or centred.
        val alignment = when (band.align) {
            TutorialLayout.Align.TOP -> Alignment.TopCenter
            TutorialLayout.Align.BOTTOM -> Alignment.BottomCenter
            TutorialLayout.Align.CENTER -> Alignment.Center
        }

        // The full-width box is shifted down by band.top pixels and given exactly the band's
        // height, so its contentAlignment places the card within the band.
        Box(
            Modifier
                .fillMaxWidth()
                .offset { IntOffset(0, band.top.toInt()) }
                .height(bandHeightDp),
            contentAlignment = alignment,
        ) {
            // The height cap paired with the scrolling column keeps long text inside the band
            // instead of spilling over a spotlight.
            Card(
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    // At most 520dp wide, otherwise the full width minus the gutters.
                    .widthIn(max = 520.dp)
                    .fillMaxWidth()
                    // Never taller than the band; the column scrolls when the text does not fit.
                    .heightIn(max = bandHeightDp)
                    .testTag("tour_card"),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                ),
            ) {
                // verticalScroll sits before padding, so the 18dp padding scrolls with the
                // content. The header is 1-based: index 0 of five steps with a section label reads
                // "label · 1 OF 5".
                Column(
                    Modifier
                        .verticalScroll(rememberScrollState())
                        .padding(18.dp),
                ) {
                    // "Where am I" cue: the section label, if any, and the step position.
                    Text(
                        text = listOfNotNull(step.section?.label, "${current + 1} OF ${steps.size}")
                            .joinToString(" \u00b7 "),
                        modifier = Modifier.testTag("tour_section"),
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 2.sp,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(step.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(6.dp))
                    Text(step.body, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(12.dp))
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Skip is shown on every step, including the last.
                        TextButton(
                            onClick = TutorialController::skip,
                            modifier = Modifier.testTag("tour_skip"),
                        ) { Text("Skip") }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Back appears only from the second step onwards, since the first step
                            // has nothing before it.
                            if (current > 0) {
                                TextButton(
                                    onClick = TutorialController::back,
                                    modifier = Modifier.testTag("tour_back"),
                                ) { Text("Back") }
                            }
                            // On the last index the label changes to "Done", but the click still
                            // goes to next.
                            Button(
                                onClick = TutorialController::next,
                                modifier = Modifier.testTag("tour_next"),
                            ) { Text(if (current == steps.lastIndex) "Done" else "Next") }
                        }
                    }
                }
            }
        }
    }
}

/** Clears a rounded hole around [r], grown by [pad], and outlines it with [color]. */
private fun DrawScope.spot(r: Rect, pad: Float, stroke: Float, color: Color) {
    // The hole grows by pad on every side: r = (100, 200, 300, 260) with pad 6 gives topLeft (94,
    // 194) and size 212 x 72.
    val topLeft = Offset(r.left - pad, r.top - pad)
    val size = Size((r.right - r.left) + 2 * pad, (r.bottom - r.top) + 2 * pad)
    // 14dp is converted with the DrawScope's own density, so corners match the dp sizes used
    // elsewhere.
    val cornerRadius = CornerRadius(14.dp.toPx())
    // BlendMode.Clear zeroes the pixels under the shape in the offscreen layer, so the colour
    // passed here has no effect and the screen beneath shows through.
    drawRoundRect(
        color = Color.Transparent,
        topLeft = topLeft,
        size = size,
        cornerRadius = cornerRadius,
        blendMode = BlendMode.Clear,
    )
    // The stroke is centred on the hole's edge, so half of its width falls inside the hole and
    // half over the scrim.
    drawRoundRect(
        color = color,
        topLeft = topLeft,
        size = size,
        cornerRadius = cornerRadius,
        style = Stroke(stroke),
    )
}
