/*
 * Ends a keep-screen-on effect: once the effect is disposed, the view no longer holds the screen
 * awake.
 */
package com.quamevio.bastion.settings

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

/** On dispose, lets the screen turn off again. */
internal class KeepScreenOffDisposable(private val view: View) : DisposableEffectResult {
    override fun dispose() { view.keepScreenOn = false }
}
