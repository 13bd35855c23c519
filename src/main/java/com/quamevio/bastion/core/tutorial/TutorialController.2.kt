/*
 * Links a composable to the tutorial state held in TutorialController: each layout pass pushes its
 * bounds there, and the controller's step flows decide when it scrolls into view.
 */
package com.quamevio.bastion.core.tutorial

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import kotlinx.coroutines.delay

/**
 * Marks a composable as a tutorial target: its root bounds are registered with
 * [TutorialController] under [tag] (and removed again on dispose), and it is
 * scrolled into view when the current tutorial step points at [tag].
 */
fun Modifier.tutorialTarget(tag: String): Modifier = composed {
    val requester = remember { BringIntoViewRequester() }
    val stepIndex by TutorialController.stepIndex.collectAsState()
    val steps by TutorialController.steps.collectAsState()
    // True only when stepIndex is non-null, within steps, and that step's targetTag equals tag; an
    // out-of-range index yields null, which never equals a String tag.
    val current = stepIndex?.let { steps.getOrNull(it) }?.targetTag == tag

    // Keyed on tag, so a tag change disposes this effect and unregisters the tag it captured.
    DisposableEffect(tag) {
        onDispose { TutorialController.unregisterTarget(tag) }
    }

    // Restarts when current or stepIndex changes, cancelling a pending delayed scroll.
    LaunchedEffect(current, stepIndex) {
        if (current) {
            // Give the layout a moment to settle before scrolling.
            delay(150)
            runCatching { requester.bringIntoView() }
        }
    }

    // Bounds are re-registered on every global positioning, so the controller holds the latest
    // geometry.
    this
        .bringIntoViewRequester(requester)
        .onGloballyPositioned { TutorialController.registerTarget(tag, it.boundsInRoot()) }
}
