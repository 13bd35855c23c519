/*
 * Adapts a per-item key function to index-based lookup over a fixed list; an index outside the
 * list throws IndexOutOfBoundsException.
 */
package com.quamevio.bastion.maps

/** Maps an index to the key of the item at that index by calling [key] with that item. */
class ItemKeyLookup(
    private val key: (MapsViewModel.ResolvedLayer) -> Any,
    private val items: List<MapsViewModel.ResolvedLayer>,
) : (@ParameterName(name = "index") Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
