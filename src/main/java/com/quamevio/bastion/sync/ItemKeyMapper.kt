/*
 * Maps a list index to its item's key through the supplied key function.
 */
package com.quamevio.bastion.sync

class ItemKeyMapper(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
