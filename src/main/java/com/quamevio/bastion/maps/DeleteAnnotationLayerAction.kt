/*
 * Turns a delete request for one annotation layer into a write of that whole entity into a shared
 * state holder.
 */
package com.quamevio.bastion.maps

import androidx.compose.runtime.MutableState
import com.quamevio.bastion.database.AnnotationLayerEntity

/** Per-layer action that marks the annotation layer as the pending delete target. */
private class DeleteAnnotationLayerAction(
    private val layer: AnnotationLayerEntity,
    private val annotationDeleteTarget: MutableState<AnnotationLayerEntity?>,
) : () -> Unit {
    override fun invoke() {
        // This only records the target, replacing any earlier one; nothing is deleted by this
        // call.
        annotationDeleteTarget.value = layer
    }
}
