/*
 * Callback with no arguments that passes its layer's id to the edit handler each time it runs.
 */
package com.quamevio.bastion.maps

import com.quamevio.bastion.database.AnnotationLayerEntity

internal class AnnotationEditAction(private val onEditAnnotationLayer: Function1<String, Unit>, private val layer: AnnotationLayerEntity) : Function0<Unit> {
    override fun invoke() {
        onEditAnnotationLayer.invoke(layer.id)
    }
}
