/*
 * Detaches a lifecycle observer when the composable effect is disposed, so it stops receiving
 * lifecycle events afterwards.
 */
package com.quamevio.bastion.library.readium

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class ObserverRemover(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
