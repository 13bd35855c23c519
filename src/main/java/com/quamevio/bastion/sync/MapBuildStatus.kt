package com.quamevio.bastion.sync

/**
 * A map's build state as the server reports it, with optional progress, ETA,
 * queue [position] and the [waiting] map.
 */
data class MapBuildStatus(
    val name: String,
    val state: String,
    val progress: Double?,
    val etaSeconds: Long?,
    val position: Int? = null,
    val waiting: String? = null,
)
