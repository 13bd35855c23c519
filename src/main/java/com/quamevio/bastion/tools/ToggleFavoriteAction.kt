/*
 * Click handler that asks the view model to toggle favourite status for this entry's package.
 */
package com.quamevio.bastion.tools

import com.quamevio.bastion.tools.model.ToolEntry

class ToggleFavoriteAction(private val viewModel: ToolsViewModel, private val entry: ToolEntry) :
    () -> Unit {
    override fun invoke() {
        viewModel.toggleFavorite(entry.packageName)
    }
}
