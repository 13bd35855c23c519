/*
 * Zero-argument callback that, when run, stores its layer in the shared delete-target state,
 * replacing any earlier value.
 */
package com.quamevio.bastion.maps

import androidx.compose.runtime.MutableState

import com.quamevio.bastion.database.AnnotationLayerEntity

internal class AnnotationDeleteRequest(private val layer: AnnotationLayerEntity, private val annotationDeleteTarget: MutableState<AnnotationLayerEntity?>) : Function0<Unit> {
    override fun invoke() {
        annotationDeleteTarget.value = layer
    }
}
