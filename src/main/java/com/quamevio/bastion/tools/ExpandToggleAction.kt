/*
 * Toggles expansion: tapping the open package collapses it, and tapping any other package opens it
 * in place of the previous one.
 */
package com.quamevio.bastion.tools

import androidx.compose.runtime.MutableState

internal class ExpandToggleAction(
    private val pkg: String,
    private val expandedPkg: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        expandedPkg.value = if (expandedPkg.value == pkg) null else pkg
    }
}
