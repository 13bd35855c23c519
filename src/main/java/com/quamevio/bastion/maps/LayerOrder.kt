/*
 * Computes layer orders as plain maps without touching stored or map state. resolve fills in
 * orders for layers that have no saved state. move, place and annotationOrders each return a
 * complete id-to-order map for a reordering, or null when the request changes nothing or the
 * layers do not match. Callers apply the returned maps themselves.
 */
package com.quamevio.bastion.maps

/**
 * Pure ordering operations for the layer manager. A higher [order][MapLayerState.order] renders
 * on top, while the lists they operate on are presented **top-first**, exactly as shown in the
 * manager.
 */
object LayerOrder {
    /**
 * Resolves the effective order for every map layer: keeps a saved order when present, and folds
 * brand-new layers in — any not yet in [saved] that is not [bottomId] is placed *above*
 * all existing orders; the bottommost layer ([bottomId]) is placed *below* everything at `min - 1`.
 *
 * @param ids all layer ids currently present in the style, in style order.
 * @param saved the persisted states, keyed by id.
 * @param bottomId the id of the always-bottommost layer.
 */
    fun resolve(
        ids: List<String>,
        saved: Map<String, MapLayerState>,
        bottomId: String,
    ): Map<String, MapLayerState> {
        // Only saved orders of ids that are still present count. Saved entries for other ids are
        // ignored and left out of the result, because associate walks ids.
        val usedOrders = ids.mapNotNull { saved[it]?.order }
        // For example, saved orders 2 and 5 make new layers start at 6, then 7, in style order;
        // with nothing saved they start at 0.
        var nextAbove = (usedOrders.maxOrNull() ?: -1) + 1
        // With the same saved orders 2 and 5 this gives 1, and with nothing saved it gives -1. It
        // is never decremented because only bottomId uses it.
        val nextBelow = (usedOrders.minOrNull() ?: 0) - 1
        return ids.associate { id ->
            id to (
                saved[id] ?: if (id == bottomId) {
                    // This branch runs only when bottomId has no saved state; a saved bottom layer
                    // keeps its saved order.
                    MapLayerState.default(id, nextBelow)
                } else {
                    MapLayerState.default(id, nextAbove++)
                }
            )
        }
    }

    /**
     * The new `id -> order` map for moving [id] one step in the [ascending] (lowest index first) list.
     *
     * [up] swaps it with the list-next element, otherwise with the list-previous one; every layer
     * then takes its list index as its order, so each lands on its own integer.
     *
     * `null` when the move is a no-op (already at that edge, or unknown [id]).
     */
    fun move(
        ascending: List<String>,
        id: String,
        up: Boolean,
    ): Map<String, Int>? {
        val i = ascending.indexOf(id)
        val j = if (up) i + 1 else i - 1
        // An unknown id gives i = -1, and i < 0 rejects it even when j lands inside the list.
        if (i < 0 || j < 0 || j >= ascending.size) return null
        val swapped = ascending.toMutableList().apply {
            this[i] = this[j]
            this[j] = id
        }
        // For example, moving "a" up in ["a","b","c"] gives ["b","a","c"], so b=0, a=1, c=2. Every
        // layer is renumbered, so any gaps in the previous orders become 0..n-1.
        return swapped.withIndex().associate { (index, layerId) -> layerId to index }
    }

    /**
     * Builds a fresh `id -> integer-order` map from a **top-first** [topFirst] arrangement: the
     * bottom-most takes `0` and everything above climbs from there, in strictly increasing
     * integers. Returns `null` if [topFirst] does not hold the same layers as [ascending].
     */
    fun place(
        ascending: List<String>,
        topFirst: List<String>,
    ): Map<String, Int>? {
        // The size check and the set check together require both lists to hold the same layers
        // before any orders are assigned.
        if (topFirst.size != ascending.size || topFirst.toSet() != ascending.toSet()) return null
        // For example, ["x","y","z"] reversed gives z=0, y=1, x=2.
        return topFirst.asReversed().withIndex().associate { (i, id) -> id to i }
    }

    /**
     * `id -> integer-order` for the user annotation layers: given the [current] orders and the
     * annotations' [topFirst] arrangement, the bottom-most annotation takes `min(current)` and the
     * top one `min(current) + n - 1`.
     */
    fun annotationOrders(
        current: List<Int>,
        topFirst: List<String>,
    ): Map<String, Int> {
        // Only the minimum of current is used; an empty list puts the floor at 0.
        val floor = current.minOrNull() ?: 0
        // For example, current [4,9,6] with topFirst ["p","q"] gives floor 4, so p=5 and q=4.
        return topFirst.withIndex().associate { (i, id) -> id to (topFirst.size + floor - 1 - i) }
    }
}
