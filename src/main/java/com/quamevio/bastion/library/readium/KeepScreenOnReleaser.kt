/*
 * Turns the view's keep-screen-on flag off when the owning composable effect is disposed.
 */
package com.quamevio.bastion.library.readium

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

internal class KeepScreenOnReleaser(
    private val view: View,
) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
