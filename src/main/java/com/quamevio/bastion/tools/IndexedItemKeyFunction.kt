/*
 * Adapts a key function that takes an index and an item into one that takes only the index.
 */
package com.quamevio.bastion.tools

class IndexedItemKeyFunction(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
