package com.quamevio.bastion.library.epub

/** Thrown when an EPUB can't be read. */
class EpubUnsupportedException(message: String, cause: Throwable? = null) : Exception(message, cause)
