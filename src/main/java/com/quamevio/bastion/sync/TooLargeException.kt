package com.quamevio.bastion.sync

import java.io.IOException

/**
 * A transfer that is too large. It extends IOException, so callers that
 * catch IOException still handle it.
 */
class TooLargeException(message: String) : IOException(message)
