/*
 * Maps a list position to the content type the wrapped function gives that item.
 */
package com.quamevio.bastion.sync

class SyncScreenItemContentType19(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
