/*
 * Closes the reader holder when the composable's effect is disposed, unless the activity is only
 * changing configuration.
 */
package com.quamevio.bastion.library.readium

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

internal class HolderCloser(
    private val activity: Activity?,
    private val holder: ReadiumHolder,
) : DisposableEffectResult {
    override fun dispose() {
        if (activity?.isChangingConfigurations == true) return
        holder.close()
    }
}
