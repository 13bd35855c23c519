/*
 * Drag-start callback that marks this package as the dragged row and zeroes the accumulated
 * offset, so each drag measures from its own start point.
 */
package com.quamevio.bastion.tools

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class DragStartAction(
    private val pkg: String,
    private val draggingKey: MutableState<String?>,
    private val dragOffset: MutableFloatState
) : Function1<Offset, Unit> {
    override fun invoke(offset: Offset) {
        draggingKey.value = pkg
        dragOffset.value = 0f
    }
}
