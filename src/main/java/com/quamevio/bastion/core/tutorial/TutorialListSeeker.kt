/*
 * Scrolls a lazy list so the target of the active tutorial step gets composed and can register.
 * The current step and its `targetTag` come from `TutorialController`'s step flows. The effect
 * waits briefly, then checks the controller's `targets` map. If the target is missing, it jumps to
 * the top and pages down through `state`, checking again after each page.
 */
package com.quamevio.bastion.core.tutorial

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.delay
import kotlin.ranges.coerceAtLeast

/**
 * Keeps the active tutorial step's target reachable on a list-based screen. Lazy lists only compose
 * items inside the current viewport, so a target sitting off-screen never registers with
 * [TutorialController]. This scrolls the list from the top until the target registers or the list
 * can't scroll any further.
 *
 * No-op when the current step isn't anchored to [route].
 */
@Composable
fun TutorialListSeeker(route: String, state: LazyListState) {
    val stepIndex by TutorialController.stepIndex.collectAsState()
    val steps by TutorialController.steps.collectAsState()
    // Null when there is no step index, when the index is outside `steps` (via `getOrNull`), or
    // when the step belongs to another route.
    val targetTag = stepIndex?.let {
        steps.getOrNull(it)
    }?.takeIf { it.route == route }?.targetTag
    // Keyed on both values, so a new step restarts the search even if it reuses the same tag; any
    // key change cancels a search still running.
    LaunchedEffect(targetTag, stepIndex) {
        if (targetTag != null) {
            // Short settle delay before checking whether the target is already registered.
            delay(300)
            // When the target is already registered, the list keeps its current position.
            if (TutorialController.targets.value.containsKey(targetTag)) return@LaunchedEffect
            // Starting from the top means targets above the current viewport are found too.
            state.scrollToItem(0)
            // Each iteration waits two frames so newly revealed items get composed and measured
            // before checking again; 40 iterations bound the search.
            var frame = 0
            while (frame < 40) {
                withFrameNanos { }
                withFrameNanos { }
                if (TutorialController.targets.value.containsKey(targetTag)) break
                if (state.canScrollForward.not()) break
                // With a 1000px viewport this scrolls 700px, leaving 300px of overlap.
                // `coerceAtLeast(1)` keeps the step nonzero before layout has a height.
                val viewport = state.layoutInfo.viewportSize.height.coerceAtLeast(1)
                state.scrollBy(viewport * 0.7f)
                frame++
            }
        }
    }
}
