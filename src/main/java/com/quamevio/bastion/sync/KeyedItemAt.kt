/*
 * Adapts a per-item key function to an index lookup, and an out-of-range index throws from the
 * list access.
 */
package com.quamevio.bastion.sync

class KeyedItemAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
