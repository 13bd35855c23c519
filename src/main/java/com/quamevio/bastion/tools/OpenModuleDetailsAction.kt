/*
 * Click handler that passes this entry's package name to the supplied module details callback.
 */
package com.quamevio.bastion.tools

import com.quamevio.bastion.tools.model.ToolEntry

class OpenModuleDetailsAction(
    private val onModuleDetails: (String) -> Unit,
    private val entry: ToolEntry
) : () -> Unit {
    override fun invoke() {
        onModuleDetails(entry.packageName)
    }
}
