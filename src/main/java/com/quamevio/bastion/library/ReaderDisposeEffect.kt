package com.quamevio.bastion.library

import androidx.compose.runtime.DisposableEffectResult

/** Disposal with nothing to clean up. */
internal class ReaderDisposeEffect : DisposableEffectResult {
    /**
     * Intentionally empty, so disposing has no effect and is harmless to repeat.
     */
    override fun dispose() = Unit
}
