/*
 * Click handler that stores the entry in shared Compose state, so anything reading that state
 * recomposes with the new target.
 */
package com.quamevio.bastion.tools

import androidx.compose.runtime.MutableState

import com.quamevio.bastion.tools.model.ToolEntry

class SetChangePrimaryTargetAction(
    private val entry: ToolEntry,
    private val changePrimaryTarget: MutableState<ToolEntry?>
) : () -> Unit {
    override fun invoke() {
        changePrimaryTarget.value = entry
    }
}
