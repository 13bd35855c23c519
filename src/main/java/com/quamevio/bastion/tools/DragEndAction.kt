/*
 * Drag-end callback that clears the dragging key, then hands the locally reordered package list to
 * the view model for this loadout.
 */
package com.quamevio.bastion.tools

import androidx.compose.runtime.MutableState
import com.quamevio.bastion.tools.model.ToolLoadout

internal class DragEndAction(
    private val viewModel: ToolsViewModel,
    private val loadout: ToolLoadout,
    private val draggingKey: MutableState<String?>,
    private val localOrder: MutableState<List<String>>
) : Function0<Unit> {
    override fun invoke() {
        draggingKey.value = null
        viewModel.reorderEntries(loadout.id, localOrder.value)
    }
}
