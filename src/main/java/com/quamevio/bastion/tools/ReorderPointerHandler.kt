/*
 * Pointer-input handler that runs drag detection for one row. It wires four callbacks to the
 * shared dragging key, drag offset, local order and list state. Start resets the dragging key and
 * offset, each move may swap rows in the local order, and end saves that order through the view
 * model. Cancel only clears the dragging key, so the order it leaves behind is not saved.
 */
package com.quamevio.bastion.tools

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.quamevio.bastion.tools.model.ToolLoadout

internal class ReorderPointerHandler(
    private val pkg: String,
    private val draggingKey: MutableState<String?>,
    private val dragOffset: MutableFloatState,
    private val viewModel: ToolsViewModel,
    private val loadout: ToolLoadout,
    private val localOrder: MutableState<List<String>>,
    private val listState: LazyListState
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragStart = DragStartAction(pkg, draggingKey, dragOffset),
            onDragEnd = DragEndAction(viewModel, loadout, draggingKey, localOrder),
            onDragCancel = DragCancelAction(draggingKey),
            onDrag = DragMoveAction(listState, pkg, dragOffset, localOrder)
        )
    }
}
