/*
 * Computes a key for an index by passing the index and its item to the key function.
 */
package com.quamevio.bastion.maps

class IndexedLazyItemKey<T>(private val key: Function2<Int, T, Any>, private val items: List<T>) : Function1<Int, Any> {
    override fun invoke(index: Int) = key.invoke(index, this.items.get(index))
}
