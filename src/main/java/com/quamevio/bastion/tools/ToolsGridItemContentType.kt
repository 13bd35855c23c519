package com.quamevio.bastion.tools

/**
 * Maps a grid index to the content type of the item at that index.
 */
class ToolsGridItemContentType(
        private val contentType: (Any?) -> Any?,
        private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * A null content type from the callback is returned as-is.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
