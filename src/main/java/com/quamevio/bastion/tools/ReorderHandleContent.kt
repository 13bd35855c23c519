/*
 * Draws the drag-handle icon for one row and attaches the pointer handler that drives drag
 * reordering. The handler is remembered, so pointerInput receives the same key object across
 * recompositions and does not restart gesture detection in the middle of a drag.
 */
package com.quamevio.bastion.tools

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import com.quamevio.bastion.tools.model.ToolEntry
import com.quamevio.bastion.tools.model.ToolLoadout

internal class ReorderHandleContent(
    private val entry: ToolEntry,
    private val viewModel: ToolsViewModel,
    private val pkg: String,
    private val draggingKey: MutableState<String?>,
    private val loadout: ToolLoadout,
    private val localOrder: MutableState<List<String>>,
    private val listState: LazyListState,
    private val dragOffset: MutableFloatState
) {
    @Composable
    operator fun invoke() {
        val label = entry.displayLabel(viewModel.systemLabel(pkg))
        val capturedPkg = pkg
        // Keyed on the package and the shared states. If any key changes, a new handler is built,
        // which also changes the pointerInput key and restarts gesture detection.
        val dragHandlerObj = remember(
            draggingKey, capturedPkg, viewModel, loadout, localOrder, listState
        ) {
            ReorderPointerHandler(
                pkg, draggingKey, dragOffset, viewModel, loadout, localOrder, listState
            )
        }

        // The content description includes the row's label, so screen readers can tell the reorder
        // handles apart.
        Icon(
            imageVector = Icons.Default.DragHandle,
            contentDescription = "Reorder $label",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.pointerInput(capturedPkg, dragHandlerObj)
        )
    }
}
