/*
 * Forwards every Locator emitted by a collected flow to the book's onLocator handler.
 */
package com.quamevio.bastion.library.readium

import kotlinx.coroutines.flow.FlowCollector
import org.readium.r2.shared.publication.Locator

internal class LocatorCollector(
    private val book: ReadiumBook,
) : FlowCollector<Locator> {
    override suspend fun emit(value: Locator) = book.onLocator(value)
}
