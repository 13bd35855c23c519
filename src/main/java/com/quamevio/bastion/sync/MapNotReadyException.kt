package com.quamevio.bastion.sync

import java.io.IOException

/**
 * A map the server is still preparing. Carries the map's [status] and an
 * optional retry hint in seconds.
 */
class MapNotReadyException(
    val status: MapBuildStatus,
    val retryAfterSeconds: Long?,
) : IOException("Server is preparing ${status.name}")
