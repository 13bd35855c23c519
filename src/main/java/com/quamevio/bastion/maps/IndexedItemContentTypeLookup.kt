/*
 * Always returns null as the content type, but reads the item first, so an out-of-range index
 * still throws.
 */
package com.quamevio.bastion.maps

/** Default content type for indexed items: none. The item at the index is still read. */
class IndexedItemContentTypeLookup(
    private val items: List<MapsViewModel.ResolvedLayer>,
) : (@ParameterName(name = "index") Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
