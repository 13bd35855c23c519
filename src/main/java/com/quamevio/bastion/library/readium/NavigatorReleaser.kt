package com.quamevio.bastion.library.readium

import androidx.compose.runtime.DisposableEffectResult

/** Clears the book's navigator once the composable leaves the tree. */
internal class NavigatorReleaser(
    private val book: ReadiumBook,
) : DisposableEffectResult {
    /**
     * Leaves book.navigator null after the composable is gone.
     */
    override fun dispose() {
        book.navigator = null
    }
}
