/*
 * Maps a list index to the key its item yields.
 */
package com.quamevio.bastion.sync

internal class ItemKeyLookup<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
