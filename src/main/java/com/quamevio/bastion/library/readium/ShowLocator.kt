/*
 * Wraps a ReadiumBook as a plain locator callback, passing each locator to its show method.
 */
package com.quamevio.bastion.library.readium

import org.readium.r2.shared.publication.Locator

/** Forwards a locator to [ReadiumBook.show]. */
internal class ShowLocator(
    private val book: ReadiumBook,
) : (Locator) -> Unit {
    override fun invoke(locator: Locator) {
        book.show(locator)
    }
}
