/*
 * Looks up the item at an index and returns the content type function's result for it.
 */
package com.quamevio.bastion.maps

class LazyItemContentType<T>(private val contentType: Function1<T, Any?>, private val items: List<T>) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType.invoke(this.items.get(index))
}
