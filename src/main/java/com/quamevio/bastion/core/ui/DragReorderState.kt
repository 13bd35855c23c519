/*
 * Keeps a working key order in snapshot state while a row is dragged. A gesture handler calls
 * start, then drag for each pointer movement, then end. Between those calls, each composition
 * calls shown to get the rows in working order and offsetOf to shift the dragged row. shown must
 * have run before start, because start only accepts keys that shown recorded.
 */
package com.quamevio.bastion.core.ui

import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

/**
 * Drag-to-reorder state for a lazy list.
 *
 * While a row is dragged, [shown] returns the rows in the working order. The
 * dragged row follows the pointer; when its centre enters another visible row,
 * it takes that row's place. When the drag ends, the new key order is passed to
 * the drop callback if anything moved.
 */
class DragReorderState(
    private val list: LazyListState,
    private val haptics: HapticFeedback,
) {
    /**
     * Snapshot list, so each reorder recomposes whoever reads shown; it keeps old keys between
     * drags until start refills it.
     */
    private val order = mutableStateListOf<Any>()
    var dragged: Any? by mutableStateOf(null)
        private set
    private var keys: List<Any> = emptyList()
    private var moved by mutableFloatStateOf(0f)
    private var startTop: Int = 0
    private var onCommit: (List<Any>) -> Unit = {}
    private var changed = false


    /**
     * The drop callback and key list are refreshed on every call; while dragging, keys no longer
     * in rows are skipped, and rows added after start are left out.
     */
    fun <T> shown(rows: List<T>, keyOf: (T) -> Any, drop: (List<Any>) -> Unit): List<T> {
        onCommit = drop
        keys = rows.map(keyOf)
        if (dragged == null) return rows
        val byKey = rows.associateBy(keyOf)
        return order.mapNotNull(byKey::get)
    }

    fun offsetOf(key: Any): Float {
        if (key != dragged) return 0f
        val info = visible(key) ?: return 0f
        // The row's laid-out position is subtracted so it is drawn at its start position plus the
        // drag distance: startTop 200, moved 50, new slot at 300 gives -50, which draws it at 250.
        return startTop + moved - info.offset
    }

    internal fun start(y: Float) {
        // Adds the viewport start offset so the pointer y is compared in the same space as the
        // item offsets.
        val pointerOffset = y.toInt() + list.layoutInfo.viewportStartOffset
        val item = list.layoutInfo.visibleItemsInfo
            .firstOrNull {
                pointerOffset in it.offset until it.offset + it.size && it.key in keys
            } ?: return
        
        order.clear()
        order.addAll(keys)
        dragged = item.key
        startTop = item.offset
        moved = 0f
        changed = false
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    }

    internal fun drag(dy: Float) {
        val key = dragged ?: return
        moved += dy
        val info = visible(key) ?: return
        // Example: startTop 100, moved 40 and size 60 give a centre of 170, so a row spanning 150
        // until 210 becomes the target.
        val center = startTop + moved + info.size / 2f
        
        val over = list.layoutInfo.visibleItemsInfo
            .firstOrNull { 
                it.key != key && it.key in order && 
                center.toInt() in it.offset until it.offset + it.size 
            }
            ?: return
            
        val from = order.indexOf(key)
        val to = order.indexOf(over.key)
        if (from >= 0 && to >= 0) {
            // Inserting at the target's index shifts every row in between by one; for neighbouring
            // rows this is a swap.
            order.add(to, order.removeAt(from))
            changed = true
        }
    }

    internal fun end() {
        if (dragged != null && changed) {
            onCommit(order.toList())
        }
        dragged = null
        moved = 0f
        changed = false
    }

    private fun visible(key: Any): LazyListItemInfo? {
        return list.layoutInfo.visibleItemsInfo.firstOrNull { it.key == key }
    }
}
