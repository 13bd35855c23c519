/*
 * Computes remote namespace paths under a caller-supplied root by folding segments through
 * joinRemotePath. readScopes picks the namespaces to pull from, and writeRoot maps a PublishTarget
 * to the one namespace a publish goes to. The object holds no state, so its calls need no
 * particular order.
 */
package com.quamevio.bastion.sync

import com.quamevio.bastion.core.enterprise.EnterpriseIdentity

/**
 * Resolve remote namespaces for pull, push and write paths.
 */
object RemoteScopePlanner {
    fun readScopes(
        remoteRoot: String,
        enterprise: EnterpriseIdentity?,
        joining: Boolean = false,
    ): List<String> {
        if (enterprise == null) {
            return if (joining) {
                listOf(remoteRoot, join(remoteRoot, "gold"))
            } else {
                listOf(remoteRoot)
            }
        }
        // With an identity, the bare root is not read. For example, grants naming " red", "red"
        // and no team yield gold plus shared/red/_team.
        return buildList {
            add(join(remoteRoot, "gold"))
            heldTeams(enterprise).forEach { team ->
                // Team-owned namespace of each held team.
                add(join(remoteRoot, "shared", team, "_team"))
            }
        }
    }

    /**
     * Grant teams are trimmed and deduplicated. Only when no grant names a team does this fall
     * back to teamName, and it gives an empty list if that is blank.
     */
    private fun heldTeams(enterprise: EnterpriseIdentity): List<String> =
        enterprise.grants
            .mapNotNull { it.team?.trim()?.takeIf(String::isNotEmpty) }
            .distinct()
            .ifEmpty { listOf(enterprise.teamName.trim()).filter(String::isNotEmpty) }

    fun goldWriteRoot(remoteRoot: String): String = join(remoteRoot, "gold")

    fun peerSharedRoot(remoteRoot: String, team: String): String? =
        team.trim().takeIf(String::isNotEmpty)?.let { join(remoteRoot, "shared", it) }

    fun laneAnchor(profileLane: String?, localDeviceId: String): String =
        profileLane?.trim()?.takeIf(String::isNotEmpty) ?: localDeviceId

    enum class PublishTarget { GOLD, TEAM, UNIT, PEER }

    fun writeRoot(
        target: PublishTarget,
        remoteRoot: String,
        enterprise: EnterpriseIdentity,
        // Namespace segment for shared peer queues; defaults to the device id.
        laneAnchor: String = enterprise.deviceId,
    ): String? {
        val team = enterprise.teamName.trim()
        // GOLD and UNIT always yield a path. TEAM and PEER return null when teamName is blank, so
        // callers must handle a missing write root.
        return when (target) {
            PublishTarget.GOLD -> goldWriteRoot(remoteRoot)
            PublishTarget.UNIT -> join(remoteRoot, "shared", "_unit")
            PublishTarget.TEAM -> team.takeIf(String::isNotEmpty)?.let { join(remoteRoot, "shared", it, "_team") }
            PublishTarget.PEER -> team.takeIf(String::isNotEmpty)?.let { join(remoteRoot, "shared", it, laneAnchor) }
        }
    }

    private fun join(root: String, vararg parts: String): String =
        parts.fold(root, ::joinRemotePath)
}
