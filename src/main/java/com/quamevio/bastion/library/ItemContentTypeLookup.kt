package com.quamevio.bastion.library

/** Maps a displayed index to the content type of the item at that index. */
internal class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (@JvmSuppressWildcards Int) -> Any? {
    /**
     * This throws IndexOutOfBoundsException when index falls outside items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
