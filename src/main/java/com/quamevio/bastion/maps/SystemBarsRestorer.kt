package com.quamevio.bastion.maps

import android.content.Context
import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.quamevio.bastion.library.readium.findActivity

/**
 * Disposer for the map screen: on leaving it, shows the system bars again
 * through the androidx.core.view.WindowCompat insets controller.
 */
class SystemBarsRestorer(
    private val context: Context,
    private val view: View,
) : DisposableEffectResult {
    override fun dispose() {
        // With no Activity behind the context there is no window, so the bars are left as they
        // are.
        val window = context.findActivity()?.window ?: return
        val c = WindowCompat.getInsetsController(window, view)
        // Hand the system bars back when leaving the full-bleed map.
        c.show(WindowInsetsCompat.Type.systemBars())
    }
}
