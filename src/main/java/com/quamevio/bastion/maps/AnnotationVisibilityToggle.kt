/*
 * Binds one annotation layer to a shared visibility callback, so a toggle control supplies only
 * the new Boolean and the layer's id goes with it.
 */
package com.quamevio.bastion.maps

import com.quamevio.bastion.database.AnnotationLayerEntity

/** Per-layer handler that sets the annotation layer's visibility. */
private class AnnotationVisibilityToggle(
    private val onToggleAnnotationVisible: (id: String, visible: Boolean) -> Unit,
    private val layer: AnnotationLayerEntity,
) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) = onToggleAnnotationVisible(layer.id, visible)
}
