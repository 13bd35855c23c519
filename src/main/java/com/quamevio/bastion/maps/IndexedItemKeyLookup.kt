/*
 * Like a plain key lookup, but the key function receives both the index and the item at it; an
 * out-of-range index throws.
 */
package com.quamevio.bastion.maps

/** Maps an index to the key of the item at that index by calling [key] with the index and the item. */
class IndexedItemKeyLookup(
    private val key: (Int, MapsViewModel.ResolvedLayer) -> Any,
    private val items: List<MapsViewModel.ResolvedLayer>,
) : (@ParameterName(name = "index") Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
