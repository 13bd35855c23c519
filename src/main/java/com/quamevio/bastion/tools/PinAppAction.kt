/*
 * Callback that forwards the entry's package name and the pinned flag it receives to the view
 * model's pinApp.
 */
package com.quamevio.bastion.tools

import com.quamevio.bastion.tools.model.ToolEntry

class PinAppAction(private val viewModel: ToolsViewModel, private val entry: ToolEntry) :
    (Boolean) -> Unit {
    override fun invoke(pinned: Boolean) {
        viewModel.pinApp(entry.packageName, pinned)
    }
}
