package com.quamevio.bastion.tools

/**
 * Maps a grid index to the key of the item at that index.
 */
class ToolsGridItemKey(
        private val key: (Any?) -> Any,
        private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The index must be within items, or the list lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
