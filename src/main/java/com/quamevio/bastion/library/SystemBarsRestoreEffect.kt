/*
 * Shows the status and navigation bars again when its disposable effect leaves composition, using
 * the insets controller of the hosting activity's window.
 */
package com.quamevio.bastion.library

import android.content.Context
import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.quamevio.bastion.library.readium.findActivity

/** Re-shows the system bars when the effect is disposed. */
internal class SystemBarsRestoreEffect(
    private val context: Context,
    private val view: View,
) : DisposableEffectResult {
    override fun dispose() {
        // If no activity is found or it has no window, nothing happens and the bars stay as they
        // are.
        context.findActivity()?.window?.let { window ->
            WindowCompat.getInsetsController(window, view)
                .show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
