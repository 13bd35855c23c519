package com.quamevio.bastion.sync

import com.quamevio.bastion.core.enterprise.EnterpriseGrants
import com.quamevio.bastion.core.enterprise.TeamGrant
import com.quamevio.bastion.sync.model.SourceKind
import com.quamevio.bastion.sync.model.Transport
import org.json.JSONObject

/**
 * A server join code decoded from its JSON text form. One code carries
 * transport, host, port, root, user and token, plus optional enterprise
 * lane, grants and callsign.
 */
data class ServerSetupCode(
    val name: String,
    val transport: Transport,
    val host: String,
    val port: Int,
    val username: String,
    val token: String,
    val remotePath: String,
    /** HOME for a bastion server code, LIBRARY for a library code. */
    val sourceKind: SourceKind,
    /** Enterprise injections. */
    val lane: String?,
    val grants: List<TeamGrant>,
    val callsign: String?,
) {
    companion object {
        const val VERSION = 1
        /** The home Bastion server. */
        const val KIND_SERVER = "bastion-server"
        /** A library distribution. */
        const val KIND_LIBRARY = "bastion-library"
        /** Default remote root for a library code; `root` in the code
         *  overrides it. */
        const val LIBRARY_ROOT = "/api/v1/library"

        /** Parse a code's text form; null for anything that isn't ours. */
        fun parse(raw: String): ServerSetupCode? {
            // Any malformed or non-object text yields null instead of throwing, like every other
            // rejection here.
            val json = try { JSONObject(raw.trim()) } catch (e: Exception) { return null }
            // A missing or non-numeric "v" reads as -1, so only codes declaring exactly VERSION
            // are accepted.
            if (json.optInt("v", -1) != VERSION) return null
            val kind = when (json.optString("kind")) {
                KIND_SERVER -> SourceKind.HOME
                KIND_LIBRARY -> SourceKind.LIBRARY
                else -> return null
            }
            val host = json.optString("host").trim()
            val username = json.optString("user").trim()
            val token = json.optString("token")
            // The token is not trimmed, unlike host and user, so surrounding whitespace stays part
            // of it.
            if (host.isEmpty() || username.isEmpty() || token.isEmpty()) return null
            // Transport defaults to HTTPS and matches enum names case-insensitively ("https" gives
            // HTTPS); an unknown name rejects the whole code.
            val transport = json.optString("transport", "HTTPS").trim().uppercase()
                .let { code -> Transport.entries.firstOrNull { it.name == code } }
                ?: return null
            // Without a "root", library codes use LIBRARY_ROOT and server codes use "/".
            val defaultRoot = if (kind == SourceKind.LIBRARY) LIBRARY_ROOT else "/"
            // Port falls back to the transport's default port; a missing name becomes the host for
            // server codes.
            return ServerSetupCode(
                name = json.optString("name").trim()
                    .ifEmpty { if (kind == SourceKind.LIBRARY) "Example Library" else host },
                transport = transport,
                host = host,
                port = json.optInt("port", transport.defaultPort),
                username = username,
                token = token,
                remotePath = json.optString("root").trim().ifEmpty { defaultRoot },
                sourceKind = kind,
                lane = json.optString("lane").trim().ifEmpty { null },
                grants = EnterpriseGrants.parse(
                    json.optJSONArray("grants")?.toString(),
                ),
                callsign = json.optString("callsign").trim().ifEmpty { null },
            )
        }
    }
}
