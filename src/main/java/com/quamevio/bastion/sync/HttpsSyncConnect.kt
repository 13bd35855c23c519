package com.quamevio.bastion.sync

import com.quamevio.bastion.core.network.NetworkGate
import com.quamevio.bastion.sync.model.SyncServerProfile
import java.io.IOException
import java.util.Base64
import org.json.JSONObject

/**
 * The connect step: ping the instance, record what it reports, then apply its
 * identity if needed. The outcome is logged either way.
 */
internal fun connectStep(client: HttpsSyncClient, profile: SyncServerProfile): Result<Unit> = runCatching {
        // Fails before any credential lookup or request when the gate isn't armed.
        NetworkGate.checkArmed().getOrThrow()
        // A password on the profile wins over the stored one.
        val password = profile.password ?: client.credentials.getPassword(profile.id)
            ?: throw IOException("No password stored for \"${profile.name}\"")

        // The port is omitted only for https on 443; port 8080 gives "host:8080".
        val hostPort = if (profile.port == 443 && client.scheme == "https") "${profile.host}" else "${profile.host}:${profile.port}"
        client.base = "${client.scheme}://$hostPort${client.apiPrefix}/api/v1/sync"
        client.authHeader = "Basic " + Base64.getEncoder()
            .encodeToString("${profile.username}:$password".toByteArray(Charsets.UTF_8))

        val conn = client.request("GET", "ping")
        // The connection is disconnected even when reading the body throws.
        val body = try {
            client.bodyText(conn)
        } finally {
            conn.disconnect()
        }
        client.caps = client.parseCaps(body)
        // The ping reports the server's chunk-upload contract; adopt its size.
        val ping = runCatching { JSONObject(body) }.getOrNull()
        // A missing, zero or negative chunkSize leaves null.
        client.chunkSize = ping?.optJSONObject("upload")?.optLong("chunkSize", 0)?.takeIf { it > 0 }
        // Storage quota the server reports on the ping; null on a server that
        // doesn't report it, or when the ping didn't parse.
        client.serverStorage = ping?.let { ServerStorage.parse(it) }
        // Hosting state is recorded before maybeApplyIdentity, which may fail;
        // a successful ping also clears any earlier refusal.
        client.hostingNotice = ping?.let { HostingNotice.parse(it) }
        // Cleared on every successful ping, even when the parsed notice is itself refused.
        client.hostingRefusal = null
        client.account = "${profile.host}:${profile.port}|${profile.username}"
        client.maybeApplyIdentity(body)
    }.also { result -> client.logConnect(profile, result) }
