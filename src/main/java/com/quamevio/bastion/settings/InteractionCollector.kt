/*
 * Watches the list's interactions and flags the view model once the reader starts dragging.
 */
package com.quamevio.bastion.settings

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction

import kotlinx.coroutines.flow.FlowCollector

/** A drag means the reader has moved the list by hand. */
internal class InteractionCollector(private val vm: HelpViewModel) : FlowCollector<Interaction> {
    /**
     * Only a drag start sets the flag, and nothing here ever clears it.
     */
    override suspend fun emit(value: Interaction) { if (value is DragInteraction.Start) vm.movedByHand = true }
}
