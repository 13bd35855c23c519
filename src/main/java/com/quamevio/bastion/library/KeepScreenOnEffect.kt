/*
 * Clears the view's keep-screen-on flag when its disposable effect leaves composition.
 */
package com.quamevio.bastion.library

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

internal class KeepScreenOnEffect(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
