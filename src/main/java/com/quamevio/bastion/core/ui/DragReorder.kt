/*
 * Adds long-press drag reordering to lazy lists. `rememberDragReorderState` ties a
 * `DragReorderState` to one list state and haptic feedback. The list-level modifier passes gesture
 * events to that state: start with the touch y, vertical deltas while dragging, and end on release
 * or cancel. Each row reads `state.dragged` to decide whether to follow the finger or animate into
 * place.
 */
package com.quamevio.bastion.core.ui

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.zIndex

@Composable
fun rememberDragReorderState(list: LazyListState): DragReorderState {
    val haptic = LocalHapticFeedback.current
    // Keyed on `list`, so a new list state gets a new reorder state; the haptic instance is
    // captured when it is created.
    return remember(list) { DragReorderState(list, haptic) }
}

/** Must be applied on the `LazyColumn`/`LazyRow` itself, not on an item. */
fun Modifier.dragToReorder(state: DragReorderState): Modifier =
    pointerInput(state) {
        detectDragGesturesAfterLongPress(
            onDragStart = { state.start(it.y) },
            onDragEnd = state::end,
            onDragCancel = state::end,
            onDrag = { change, amount ->
                if (state.dragged != null) {
                    // Consumed only while an item is dragged; otherwise the change stays available
                    // to other pointer handlers.
                    change.consume()
                    state.drag(amount.y)
                }
            },
        )
    }

/**
 * Row modifier for a reorderable list: the item currently being dragged follows the finger and is
 * drawn above its siblings, every other row uses `animateItem` so the reorder animates.
 */
@Composable
fun LazyItemScope.reorderableRow(state: DragReorderState, key: Any): Modifier =
    if (state.dragged == key) {
        Modifier
            .zIndex(1f)
            .graphicsLayer {
                // Applied as a layer translation, so the row is drawn under the finger while its
                // layout slot stays put.
                translationY = state.offsetOf(key)
                shadowElevation = 8f
            }
    } else {
        // Animates placement changes as siblings shift around the dragged row.
        Modifier.animateItem()
    }
