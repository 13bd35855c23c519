package com.quamevio.bastion.library

/** Builds the list key for the item at an index from [key]. */
internal class EpubItemKeyProvider(
    private val key: (Int, EpubItem) -> Any,
    private val items: List<EpubItem>,
) : (Int) -> Any {
    /**
     * The index must be within items; key receives both index and item.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
