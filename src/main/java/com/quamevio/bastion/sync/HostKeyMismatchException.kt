package com.quamevio.bastion.sync

import java.io.IOException

/**
 * The server presented a different host key than the expected one; the sync is aborted.
 */
class HostKeyMismatchException(val expected: String, val actual: String) :
    IOException("SERVER KEY MISMATCH — expected $expected but the server presented $actual. Possible interception; sync aborted.")
