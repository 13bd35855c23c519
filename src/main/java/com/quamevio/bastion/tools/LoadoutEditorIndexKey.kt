package com.quamevio.bastion.tools

import com.quamevio.bastion.tools.model.ToolEntry

private class LoadoutEditorIndexKey(
    private val items: List<ToolEntry>,
) : (Int) -> Any? {
    // Content type per index: the item is read, but no type is assigned.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
