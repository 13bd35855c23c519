/*
 * Graphics-layer block that moves a row by the shared drag offset only while it is dragged.
 * isDragging is fixed when the block is built, so a new block is needed when it changes.
 */
package com.quamevio.bastion.tools

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class DragTranslationYBlock(
    private val isDragging: Boolean,
    private val dragOffset: MutableFloatState
) : Function1<GraphicsLayerScope, Unit> {
    override fun invoke(graphicsLayerScope: GraphicsLayerScope) {
        graphicsLayerScope.translationY = if (isDragging) dragOffset.value else 0f
    }
}
