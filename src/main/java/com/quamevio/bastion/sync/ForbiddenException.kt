package com.quamevio.bastion.sync

import java.io.IOException

/**
 * The server understood the request and refused it.
 */
class ForbiddenException(path: String?) :
    IOException("Not allowed on the server" + (path?.let { ": $it" } ?: ""))
