package com.quamevio.bastion.sync

import java.io.IOException

/**
 * Thrown when a server profile's target cannot be reached.
 */
class ServerUnreachableException(cause: Throwable) : IOException(
    "Could not reach the server — check the address and your connection",
    cause,
)
