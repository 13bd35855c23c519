/*
 * Callback that asks the view model to remove the entry's app by its package name.
 */
package com.quamevio.bastion.tools

import com.quamevio.bastion.tools.model.ToolEntry

class RemoveAppAction(private val viewModel: ToolsViewModel, private val entry: ToolEntry) :
    () -> Unit {
    override fun invoke() {
        viewModel.removeApp(entry.packageName)
    }
}
