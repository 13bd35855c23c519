package com.quamevio.bastion.sync

import java.io.IOException

/** The connection ended without an answer. */
class ConnectionDroppedException(cause: Throwable, message: String = "The connection dropped; the upload continues at the next sync.") : IOException(message, cause)
