/*
 * Wraps a lifecycle observer so that, when Compose disposes the effect, the observer is
 * unregistered from its owner's lifecycle.
 */
package com.quamevio.bastion.modules

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * A small [DisposableEffectResult] that unregisters its
 * [LifecycleEventObserver] when disposed.
 */
class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Otherwise the lifecycle would keep sending events to this observer after the effect
        // ends.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
