/*
 * Maps an index to a null content type, reading the item first so an out-of-range index throws.
 */
package com.quamevio.bastion.maps

class IndexedLazyItemDefaultContentType<T>(private val items: List<T>) : Function1<Int, Nothing?> {
    override fun invoke(index: Int): Nothing? {
        this.items.get(index)
        return null
    }
}
