package com.quamevio.bastion.library

/** Maps a displayed index to the key of the item at that index. */
internal class ItemKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (@JvmSuppressWildcards Int) -> Any {
    /**
     * This throws when index falls outside items. Keys from key should stay distinct across items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
