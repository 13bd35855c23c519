/*
 * Returned from a disposable effect, so that leaving composition clears the view model's view
 * reference.
 */
package com.quamevio.bastion.settings

import androidx.compose.runtime.DisposableEffectResult

/** On dispose, detaches the list's view from the view model. */
internal class ViewDetach(private val vm: HelpViewModel) : DisposableEffectResult {
    override fun dispose() { vm.view = null }
}
