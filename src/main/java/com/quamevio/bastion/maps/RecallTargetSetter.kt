/*
 * One-argument callback that writes the resolved layer it is given into the recall-target state,
 * replacing any earlier value.
 */
package com.quamevio.bastion.maps

import androidx.compose.runtime.MutableState

internal class RecallTargetSetter(private val recallTarget: MutableState<MapsViewModel.ResolvedLayer?>) : Function1<MapsViewModel.ResolvedLayer, Unit> {
    override fun invoke(it: MapsViewModel.ResolvedLayer) {
        recallTarget.value = it
    }
}
