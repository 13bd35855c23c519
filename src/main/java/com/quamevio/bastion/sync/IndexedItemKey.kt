/*
 * Maps a list index to the key of that item; an out-of-range index throws.
 */
package com.quamevio.bastion.sync

private class IndexedItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
