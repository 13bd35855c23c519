/*
 * Ends the reader's lifecycle hookup when its disposable effect leaves composition, and keeps
 * narration running while the activity is only being recreated for a configuration change.
 */
package com.quamevio.bastion.library

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.quamevio.bastion.library.readium.ReadAloud

/** Unregisters the lifecycle observer and stops narration, unless the activity is changing configurations. */
internal class ReaderLifecycleEffect(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val activity: Activity?,
    private val aloud: ReadAloud,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        // A null activity counts as not changing, so narration stops; only a confirmed
        // configuration change skips the stop.
        if (activity?.isChangingConfigurations != true) aloud.stop()
    }
}
