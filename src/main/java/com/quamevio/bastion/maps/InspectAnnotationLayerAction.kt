/*
 * Binds one annotation layer to a shared inspect callback, so a no-argument handler forwards just
 * that layer's id when invoked.
 */
package com.quamevio.bastion.maps

import com.quamevio.bastion.database.AnnotationLayerEntity

/** Per-layer action that requests inspection of the annotation layer. */
private class InspectAnnotationLayerAction(
    private val onInspectAnnotationLayer: (String) -> Unit,
    private val layer: AnnotationLayerEntity,
) : () -> Unit {
    override fun invoke() = onInspectAnnotationLayer(layer.id)
}
