/*
 * Stores the id of an activated decoration in Compose state and returns true, marking the tap as
 * handled.
 */
package com.quamevio.bastion.library.readium

import androidx.compose.runtime.MutableState
import org.readium.r2.navigator.DecorableNavigator

internal class TappedHighlightListener(
    private val tappedHighlight: MutableState<String?>,
) : DecorableNavigator.Listener {
    override fun onDecorationActivated(event: DecorableNavigator.OnActivatedEvent): Boolean {
        tappedHighlight.value = event.decoration.id
        return true
    }
}
