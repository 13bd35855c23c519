/*
 * Drag-cancel callback that clears the shared dragging key, leaving the local order unsaved.
 */
package com.quamevio.bastion.tools

import androidx.compose.runtime.MutableState

internal class DragCancelAction(
    private val draggingKey: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        draggingKey.value = null
    }
}
