/*
 * Callback with no arguments that calls the move handler with its layer's id and true each time.
 */
package com.quamevio.bastion.maps

import com.quamevio.bastion.database.AnnotationLayerEntity

internal class AnnotationMoveEnable(private val onMoveAnnotationLayer: Function2<String, Boolean, Unit>, private val layer: AnnotationLayerEntity) : Function0<Unit> {
    override fun invoke() {
        onMoveAnnotationLayer.invoke(layer.id, true)
    }
}
