/*
 * Binds one annotation layer to a shared move callback, so a no-argument click handler forwards
 * that layer's id with the flag fixed to false.
 */
package com.quamevio.bastion.maps

import com.quamevio.bastion.database.AnnotationLayerEntity

/** Per-layer handler that moves the annotation layer, passing `false` as the direction flag. */
private class MoveAnnotationLayerOff(
    private val onMoveAnnotationLayer: (String, Boolean) -> Unit,
    private val layer: AnnotationLayerEntity,
) : () -> Unit {
    override fun invoke() = onMoveAnnotationLayer(layer.id, false)
}
