package com.quamevio.bastion.sync

import java.io.IOException

/**
 * The reached server didn't answer in time. Unlike
 * ServerUnreachableException, this means the host was reached but the
 * request outlasted its budget.
 */
class ServerSlowException(
    cause: Throwable,
    message: String = "The server is taking too long to answer; the upload continues at the next sync.",
) : IOException(message, cause)
