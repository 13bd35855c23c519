package com.quamevio.bastion.library

/** Looks up the list key for the paragraph at an index. */
class IndexedKeyFunction(
    private val key: (Int, String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    /**
     * Keys must be unique across the list; an out-of-range index throws.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
