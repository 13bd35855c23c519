package com.quamevio.bastion.core.network

/** Thrown when a client tries to open a connection while the gate is disarmed. */
class NetworkGateDisarmedException : IllegalStateException(
    "Network gate is disarmed — arm it on the Sync screen before connecting"
)
