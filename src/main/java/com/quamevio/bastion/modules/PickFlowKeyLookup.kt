package com.quamevio.bastion.modules

/**
 * Looks up the key of the row at an index by running the key function on the
 * item at that index.
 */
class PickFlowKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: kotlin.collections.List<Any?>,
) : (Int) -> Any? {
    // Inside a lazy layout the index is the absolute position in the list.
    override fun invoke(index: Int): Any? = key(items[index])
}
