/*
 * Binds one annotation layer to a shared edit callback, so a no-argument handler forwards just
 * that layer's id when invoked.
 */
package com.quamevio.bastion.maps

import com.quamevio.bastion.database.AnnotationLayerEntity

/** Per-layer action that requests editing of the annotation layer. */
private class EditAnnotationLayerAction(
    private val onEditAnnotationLayer: (String) -> Unit,
    private val layer: AnnotationLayerEntity,
) : () -> Unit {
    override fun invoke() = onEditAnnotationLayer(layer.id)
}
