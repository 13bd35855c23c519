/*
 * One-argument callback that writes the resolved layer it is given into the delete-target state,
 * replacing any earlier value.
 */
package com.quamevio.bastion.maps

import androidx.compose.runtime.MutableState

internal class DeleteTargetSetter(private val deleteTarget: MutableState<MapsViewModel.ResolvedLayer?>) : Function1<MapsViewModel.ResolvedLayer, Unit> {
    override fun invoke(it: MapsViewModel.ResolvedLayer) {
        deleteTarget.value = it
    }
}
