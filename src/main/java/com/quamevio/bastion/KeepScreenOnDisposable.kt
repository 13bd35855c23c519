/*
 * Turns off keepScreenOn on the given root view when its Compose disposable effect is disposed.
 */
package com.quamevio.bastion

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnDisposable(
  private val rootView: View,
) : DisposableEffectResult {
  override fun dispose() {
    rootView.keepScreenOn = false
  }
}
