/*
 * Click callback that puts this entry into the shared category-editor target state, replacing any
 * previous target.
 */
package com.quamevio.bastion.tools

import androidx.compose.runtime.MutableState
import com.quamevio.bastion.tools.model.ToolEntry

internal class OpenCategoryEditorAction(
    private val entry: ToolEntry,
    private val categoryEditorTarget: MutableState<ToolEntry?>
) : Function0<Unit> {
    override fun invoke() {
        categoryEditorTarget.value = entry
    }
}
