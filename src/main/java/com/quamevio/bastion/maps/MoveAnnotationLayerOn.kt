/*
 * Binds one annotation layer to a shared move callback, so a no-argument click handler forwards
 * that layer's id with the flag fixed to true.
 */
package com.quamevio.bastion.maps

import com.quamevio.bastion.database.AnnotationLayerEntity

/** Per-layer handler that moves the annotation layer, passing `true` as the direction flag. */
private class MoveAnnotationLayerOn(
    private val onMoveAnnotationLayer: (String, Boolean) -> Unit,
    private val layer: AnnotationLayerEntity,
) : () -> Unit {
    override fun invoke() = onMoveAnnotationLayer(layer.id, true)
}
