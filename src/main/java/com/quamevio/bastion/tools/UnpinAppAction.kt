/*
 * Click handler that asks the view model to unpin this entry's package by its name.
 */
package com.quamevio.bastion.tools

import com.quamevio.bastion.tools.model.ToolEntry

class UnpinAppAction(private val viewModel: ToolsViewModel, private val entry: ToolEntry) :
    () -> Unit {
    override fun invoke() {
        viewModel.unpinApp(entry.packageName)
    }
}
