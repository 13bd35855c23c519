/*
 * Click handler that calls the view model's toggleSelected with this entry's id.
 */
package com.quamevio.bastion.tools

import com.quamevio.bastion.tools.model.ToolEntry

class ToggleSelectionAction(private val viewModel: ToolsViewModel, private val entry: ToolEntry) :
    () -> Unit {
    override fun invoke() {
        viewModel.toggleSelected(entry.id)
    }
}
