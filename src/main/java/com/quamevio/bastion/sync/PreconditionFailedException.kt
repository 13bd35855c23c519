package com.quamevio.bastion.sync

import java.io.IOException

/**
 * Raised when the file changed on the server since it was read.
 * The message names the last path segment, if a path is given.
 */
class PreconditionFailedException(path: String?) : IOException(
    "Changed on the server since it was read" + (path?.let { ": ${it.substringAfterLast('/')}" } ?: ""),
)
