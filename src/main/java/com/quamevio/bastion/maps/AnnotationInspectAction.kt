/*
 * Callback with no arguments that passes its layer's id to the inspect handler each time it runs.
 */
package com.quamevio.bastion.maps

import com.quamevio.bastion.database.AnnotationLayerEntity

internal class AnnotationInspectAction(private val onInspectAnnotationLayer: Function1<String, Unit>, private val layer: AnnotationLayerEntity) : Function0<Unit> {
    override fun invoke() {
        onInspectAnnotationLayer.invoke(layer.id)
    }
}
