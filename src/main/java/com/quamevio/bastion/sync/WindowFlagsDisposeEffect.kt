package com.quamevio.bastion.sync

import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

/**
 * On leaving the screen, clears the keep-screen-on flag of the captured
 * window, if there is one.
 */
class WindowFlagsDisposeEffect(private val window: Window?) : DisposableEffectResult {
    override fun dispose() {
        // With no captured window nothing is cleared; other window flags stay as they are.
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
