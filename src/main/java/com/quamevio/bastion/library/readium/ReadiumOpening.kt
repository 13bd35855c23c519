package com.quamevio.bastion.library.readium

/**
 * State of opening a book: still opening, open with its book, or failed with a message.
 */
sealed interface ReadiumOpening {
    data class Opening(
        /** True when the book is opened for the first time. */
        val firstTime: Boolean = false,
    ) : ReadiumOpening

    data class Open(val book: ReadiumBook) : ReadiumOpening
    data class Failed(val message: String) : ReadiumOpening
}
