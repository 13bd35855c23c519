/*
 * Ends a read-aloud effect that was set up with a lifecycle observer.
 */
package com.quamevio.bastion.settings

import android.app.Activity

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import com.quamevio.bastion.library.readium.ReadAloud

/** On dispose, drops the lifecycle observer and stops reading aloud, unless the activity is only changing configuration. */
internal class ReadAloudDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val activity: Activity?,
    private val aloud: ReadAloud,
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed first, even during a configuration change, so it never outlives
        // this effect.
        lifecycle.removeObserver(observer)
        // A null activity counts as not changing configuration, so reading aloud stops.
        if (activity?.isChangingConfigurations == true) return
        aloud.stop()
    }
}
