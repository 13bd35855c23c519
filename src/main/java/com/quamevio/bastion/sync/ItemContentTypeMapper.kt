/*
 * Maps a list index to its item's content type by applying the supplied function to that item.
 */
package com.quamevio.bastion.sync

class ItemContentTypeMapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
