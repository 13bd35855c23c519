/*
 * Maps a list index to the content type of that item; an out-of-range index throws.
 */
package com.quamevio.bastion.sync

private class IndexedItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
