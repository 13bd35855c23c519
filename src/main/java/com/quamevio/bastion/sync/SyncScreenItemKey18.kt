/*
 * Maps a list position to the key the wrapped function gives that item.
 */
package com.quamevio.bastion.sync

class SyncScreenItemKey18(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
