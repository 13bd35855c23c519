/*
 * Adapts a per-item content-type function to index-based lookup over a fixed list; the result may
 * be null, and an out-of-range index throws.
 */
package com.quamevio.bastion.maps

/** Maps an index to the content type of the item at that index by calling [contentType] with that item. */
class ItemContentTypeLookup(
    private val contentType: (MapsViewModel.ResolvedLayer) -> Any?,
    private val items: List<MapsViewModel.ResolvedLayer>,
) : (@ParameterName(name = "index") Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
