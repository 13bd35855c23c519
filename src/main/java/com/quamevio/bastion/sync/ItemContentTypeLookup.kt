/*
 * Maps a list index to its item's content type via the given function.
 */
package com.quamevio.bastion.sync

internal class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
