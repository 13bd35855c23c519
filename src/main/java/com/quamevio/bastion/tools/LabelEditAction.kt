/*
 * Forwards an edited label and optional detail for one package in one loadout to the view model.
 */
package com.quamevio.bastion.tools

import com.quamevio.bastion.tools.model.ToolLoadout

internal class LabelEditAction(
    private val viewModel: ToolsViewModel,
    private val loadout: ToolLoadout,
    private val pkg: String
) : Function2<String, String?, Unit> {
    override fun invoke(label: String, detail: String?) {
        viewModel.updateEntryDetails(loadout.id, pkg, label, detail)
    }
}
