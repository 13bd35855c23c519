/*
 * One-argument callback that writes the resolved layer it is given into the base-target state,
 * replacing any earlier value.
 */
package com.quamevio.bastion.maps

import androidx.compose.runtime.MutableState

internal class BaseTargetSetter(private val baseTarget: MutableState<MapsViewModel.ResolvedLayer?>) : Function1<MapsViewModel.ResolvedLayer, Unit> {
    override fun invoke(it: MapsViewModel.ResolvedLayer) {
        baseTarget.value = it
    }
}
