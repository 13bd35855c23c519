/*
 * Click handler that writes the entry into the editor target state, which recomposes anything that
 * reads it.
 */
package com.quamevio.bastion.tools

import androidx.compose.runtime.MutableState

import com.quamevio.bastion.tools.model.ToolEntry

class SetEditorTargetAction(
    private val entry: ToolEntry,
    private val editorTarget: MutableState<ToolEntry?>
) : () -> Unit {
    override fun invoke() {
        editorTarget.value = entry
    }
}
