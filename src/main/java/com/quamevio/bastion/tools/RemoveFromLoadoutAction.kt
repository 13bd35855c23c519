package com.quamevio.bastion.tools

import com.quamevio.bastion.tools.model.ToolLoadout

internal class RemoveFromLoadoutAction(
    private val viewModel: ToolsViewModel,
    private val loadout: ToolLoadout,
    private val pkg: String
) : Function0<Unit> {
    override fun invoke() {
        // Removal is keyed by loadout id and package, not by position.
        viewModel.removeAppFrom(loadout.id, pkg)
    }
}
