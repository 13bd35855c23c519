package com.quamevio.bastion.sync.p2p

import java.io.IOException

/** The expected pairing code did not match the peer's certificate — abort the session. */
class PairingCodeMismatchException(expected: String, actual: String) :
    IOException("PAIRING CODE MISMATCH — expected $expected but the peer's code is $actual. " +
        "Possible interception; session aborted.")
