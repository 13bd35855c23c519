/*
 * Turns an index into a key by applying the key function to that item.
 */
package com.quamevio.bastion.maps

class LazyItemKey<T>(private val key: Function1<T, Any>, private val items: List<T>) : Function1<Int, Any> {
    override fun invoke(index: Int) = key.invoke(this.items.get(index))
}
