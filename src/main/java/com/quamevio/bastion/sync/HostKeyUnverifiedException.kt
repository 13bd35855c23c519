package com.quamevio.bastion.sync

import java.io.IOException

/** The server's key isn't trusted yet; carries its fingerprint for the user to verify. */
class HostKeyUnverifiedException(val fingerprint: String) :
    IOException("Server key not yet trusted: $fingerprint")
