/*
 * Immutable connection settings for one sync server; a profile without an explicit id gets a
 * random UUID string.
 */
package com.quamevio.bastion.sync.model

import java.util.UUID

/**
 * Port defaults to SFTP's port whatever the transport argument is, so set both together.
 */
data class SyncServerProfile(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val host: String = "",
    val port: Int = Transport.SFTP.defaultPort,
    val username: String = "",
    val authType: AuthType = AuthType.PASSWORD,
    val privateKeyPath: String? = null,
    val password: String? = null,
    val transport: Transport = Transport.SFTP,
    val remotePath: String = "/",
    val isDefault: Boolean = false,
    val hostKeyFingerprint: String? = null,
    val sourceKind: SourceKind = SourceKind.HOME,
    val lane: String? = null,
)
