/*
 * Per-move drag callback that adds up the vertical drag distance. When that distance passes half
 * the row's height, it swaps the dragged package with the neighbouring one in the local order. It
 * then shifts the offset by one row height, so the row keeps following the pointer from its new
 * slot. At most one swap happens per move event.
 */
package com.quamevio.bastion.tools

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

internal class DragMoveAction(
    private val listState: LazyListState,
    private val pkg: String,
    private val dragOffset: MutableFloatState,
    private val localOrder: MutableState<List<String>>
) : Function2<PointerInputChange, Offset, Unit> {
    override fun invoke(pointerInputChange: PointerInputChange, offset: Offset) {
        pointerInputChange.consume()
        dragOffset.value += offset.y
        
        // Returns early when no visible list item has this package as its key, for example when
        // the row has scrolled away. The offset has already been added to by then.
        val currentItem = listState.layoutInfo.visibleItemsInfo.find { it.key == pkg } ?: return
        val itemHeightPx = currentItem.size.toFloat()
        val currentIndex = localOrder.value.indexOf(pkg)
        
        // Swap with the neighbour once the drag passes half an item's height
        if (dragOffset.value > itemHeightPx / 2 && currentIndex < localOrder.value.lastIndex) {
            val newlist = localOrder.value.toMutableList()
            val swapped = newlist[currentIndex + 1]
            newlist[currentIndex + 1] = pkg
            newlist[currentIndex] = swapped
            localOrder.value = newlist
            // Example: with a row height of 100 px and an offset of 60, the row swaps downward and
            // the offset becomes -40, which keeps the row under the pointer.
            dragOffset.value -= itemHeightPx
        } else if (dragOffset.value < -itemHeightPx / 2 && currentIndex > 0) {
            val newlist = localOrder.value.toMutableList()
            val swapped = newlist[currentIndex - 1]
            newlist[currentIndex - 1] = pkg
            newlist[currentIndex] = swapped
            localOrder.value = newlist
            dragOffset.value += itemHeightPx
        }
    }
}
