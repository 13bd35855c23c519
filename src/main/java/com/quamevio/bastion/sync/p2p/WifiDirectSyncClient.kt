package com.quamevio.bastion.sync.p2p

import android.util.Log
import com.quamevio.bastion.core.network.NetworkGate
import com.quamevio.bastion.sync.SyncClient
import com.quamevio.bastion.sync.joinRemotePath
import com.quamevio.bastion.sync.model.RemoteFile
import com.quamevio.bastion.sync.model.SyncServerProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.ssl.SSLSocket

/**
 * Client side of the direct P2P transport, one instance per connected
 * session.
 *
 * One socket carries both JSON headers and raw byte payloads, the
 * directory listing is structured JSON, and transfers go through
 * [P2pProtocol.copyExact] with the declared size.
 *
 * ### Resilience
 *
 * When an op fails with a transport fault, the session reconnects and
 * retries once. Refusals answered by the peer and pairing-code
 * mismatches are surfaced without a retry.
 *
 * ### Pairing
 *
 * With an [expectedPairingCode] the socket is wrapped in TLS and the
 * pairing code derived from the peer's certificate must match it;
 * without one the plain socket is used.
 *
 * ### Remote paths
 *
 * Remote paths are opaque keys here: the only filesystem this client
 * touches is the local one.
 */
class WifiDirectSyncClient(
    private val expectedPairingCode: String? = null,
) : SyncClient {

    private var socket: Socket? = null
    private var input: BufferedInputStream? = null
    private var output: BufferedOutputStream? = null
    private var profile: SyncServerProfile? = null
    private val mutex = Mutex()

    override suspend fun connect(profile: SyncServerProfile): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                // Stored before opening, so if the first open fails, a later command can still
                // reconnect from this profile.
                this@WifiDirectSyncClient.profile = profile
                openConnection(profile)
            }
        }

    /** Open + handshake. Caller holds [mutex] (or runs pre-session). */
    private fun openConnection(profile: SyncServerProfile) {
        // The gate is checked before any socket is opened, on every connect and reconnect.
        NetworkGate.checkArmed().getOrThrow()
        val plain = Socket()
        var s: Socket = plain
        try {
            plain.connect(InetSocketAddress(profile.host, profile.port), CONNECT_TIMEOUT_MS)
            // Each read is bounded to 60000 ms. A timeout is an IOException, so command handles it as
            // a transport fault.
            plain.soTimeout = READ_TIMEOUT_MS
            s = tlsWrap(plain, profile.host, profile.port)
            val inp = s.getInputStream().buffered()
            val out = s.getOutputStream().buffered()

            P2pProtocol.writeHeader(out, JSONObject().put("v", 1).put("cmd", "HELLO"))
            val resp = P2pProtocol.readHeader(inp)
            // The ok flag is checked first, so a refusal is reported before any version mismatch.
            if (!resp.optBoolean("ok")) {
                throw java.io.IOException("Peer refused the session")
            }
            if (resp.optInt("v", -1) != 1) {
                throw java.io.IOException(
                    "Incompatible peer protocol (v${resp.optInt("v", -1)})",
                )
            }

            // Fields are published only after HELLO succeeds, so a failed handshake leaves socket null
            // and the next command reopens.
            socket = s
            input = inp
            output = out
        } catch (e: Throwable) {
            runCatching { s.close() }
            runCatching { plain.close() }
            throw e
        }
    }

    private fun invalidate() {
        val dead = socket
        socket = null
        input = null
        output = null
        // Fields are cleared before close, and a failure to close is swallowed because the socket
        // is being dropped anyway.
        runCatching { dead?.close() }
    }

    /**
     * Run [block] against a live session with at most one reconnect +
     * retry on a transport fault. The peer's own `ok:false` errors are
     * never retried. Holds [mutex] for the whole call.
     */
    private suspend fun <T> command(
        block: suspend (BufferedOutputStream, BufferedInputStream) -> T,
    ): T {
        mutex.withLock {
            var lastError: java.io.IOException? = null
            repeat(2) { attempt ->
                try {
                    if (socket == null) {
                        val p = profile ?: throw java.io.IOException("Not connected")
                        openConnection(p)
                    }
                    // block runs under the lock; every socket read is
                    // bounded by SO_TIMEOUT
                    return block(output ?: throw java.io.IOException("Not connected"), input ?: throw java.io.IOException("Not connected"))
                } catch (peer: PeerRefusedException) {
                    throw peer // the peer answered cleanly — never retryable
                } catch (e: PairingCodeMismatchException) {
                    throw e
                } catch (e: java.io.IOException) {
                    invalidate()
                    lastError = e
                    if (attempt == 0) {
                        Log.w(TAG, "stream fault, retrying once: ${e.message}")
                    }
                }
            }
            // After two faults the second attempt's error is thrown. lastError is always set on
            // this path, since returns and rethrows leave the lambda early.
            throw lastError ?: java.io.IOException("command failed")
        }
    }

    override suspend fun listRemote(path: String): Result<List<RemoteFile>> =
        withContext(Dispatchers.IO) {
            runCatching {
                command { out, inp ->
                    P2pProtocol.writeHeader(out, JSONObject().put("cmd", "LIST").put("path", path))
                    val resp = P2pProtocol.readHeader(inp)
                    if (!resp.optBoolean("ok")) {
                        throw PeerRefusedException(resp.optString("error", "list failed"))
                    }
                    // A missing entries array is treated as an empty listing.
                    val entries = resp.optJSONArray("entries") ?: JSONArray()
                    (0 until entries.length()).map { i ->
                        val e = entries.getJSONObject(i)
                        // A missing name raises JSONException, a RuntimeException rather than an
                        // IOException. It is therefore not retried and surfaces through
                        // runCatching.
                        val name = e.getString("name")
                        RemoteFile(
                            name,
                            joinRemotePath(path, name),
                            e.optLong("size"),
                            e.optLong("mtime"),
                            e.optBoolean("dir"),
                        )
                    }
                }
            }
        }

    override suspend fun download(
        remotePath: String,
        localPath: String,
        onProgress: (done: Long, total: Long) -> Unit,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            command { out, inp ->
                P2pProtocol.writeHeader(
                    out,
                    JSONObject().put("cmd", "GET").put("path", remotePath),
                )
                val resp = P2pProtocol.readHeader(inp)
                if (!resp.optBoolean("ok")) {
                    throw PeerRefusedException(resp.optString("error", "download failed"))
                }
                // Defaults to 0 when the peer omits size, in which case no payload bytes are read.
                val size = resp.optLong("size")

                val target = File(localPath)
                target.parentFile?.mkdirs()
                // Writing to a .part file keeps the target untouched until the full declared size
                // has arrived.
                val part = File("$localPath.part")
                try {
                    FileOutputStream(part).use { fos ->
                        P2pProtocol.copyExact(inp, fos, size, onProgress)
                    }
                    // The old target is removed first, and both steps are checked, so a failed
                    // replace surfaces as an IOException.
                    if (target.exists() && !target.delete()) {
                        throw java.io.IOException("Could not replace ${target.name}")
                    }
                    if (!part.renameTo(target)) {
                        throw java.io.IOException("Could not finalize ${target.name}")
                    }
                } finally {
                    // no-op after a successful rename; cleans up on failure
                    part.delete()
                }
            }
        }
    }

    override suspend fun upload(
        localPath: String,
        remotePath: String,
        onProgress: (done: Long, total: Long) -> Unit,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            command { out, inp ->
                val local = File(localPath)
                if (!local.exists()) {
                    // A refusal type, so a missing local file is not retried through a reconnect.
                    throw PeerRefusedException("Local file missing: ${local.name}")
                }
                // The length is read once. The header and copyExact both use this number, so the
                // peer is told exactly how many bytes follow.
                val size = local.length()
                P2pProtocol.writeHeader(
                    out,
                    JSONObject().put("cmd", "PUT").put("path", remotePath).put("size", size),
                )
                local.inputStream().use { fis ->
                    P2pProtocol.copyExact(fis, out, size, onProgress)
                }
                // The peer's verdict is read only after the whole payload is sent.
                val resp = P2pProtocol.readHeader(inp)
                if (!resp.optBoolean("ok")) {
                    throw PeerRefusedException(resp.optString("error", "upload failed"))
                }
            }
        }
    }

    override suspend fun removeFile(remotePath: String): Result<Unit> =
        withContext(Dispatchers.IO) { runCatching { simpleCmd("DEL", remotePath) } }

    override suspend fun removeDir(remotePath: String): Result<Unit> =
        withContext(Dispatchers.IO) { runCatching { simpleCmd("DELDIR", remotePath) } }

    override fun disconnect() {
        val dead = socket
        socket = null
        input = null
        output = null
        // With profile cleared, a later command throws "Not connected" instead of reconnecting.
        profile = null
        // Closing on its own thread lets this non-suspending call return without waiting on the
        // close.
        if (dead != null) Thread({ runCatching { dead.close() } }, "p2p-client-close").start()
    }

    /**
     * Wrap [plain] in TLS and check the peer's pairing code, when one is
     * expected; otherwise return [plain] unchanged.
     */
    private fun tlsWrap(plain: Socket, host: String, port: Int): Socket {
        val expected = expectedPairingCode ?: return plain
        val captor = P2pTls.CertCaptor()
        val tls = P2pTls.clientContext(captor).socketFactory
            .createSocket(plain, host, port, true) as SSLSocket
        tls.useClientMode = true
        tls.startHandshake()
        // The captor records the certificate seen during startHandshake; the pairing code is
        // derived from it.
        val peerCertificate = captor.peerCertificate ?: run {
            tls.close()
            throw IOException("Peer presented no certificate")
        }
        val code = P2pTls.pairingCode(peerCertificate)
        if (code != expected) {
            tls.close()
            throw PairingCodeMismatchException(expected, code)
        }
        return tls
    }

    private suspend fun simpleCmd(cmd: String, path: String) {
        command { out, inp ->
            P2pProtocol.writeHeader(out, JSONObject().put("cmd", cmd).put("path", path))
            val resp = P2pProtocol.readHeader(inp)
            if (!resp.optBoolean("ok")) {
                throw PeerRefusedException(resp.optString("error", "$cmd failed"))
            }
        }
    }

    /**
     * The peer answered, refusing the command. NOT a transport fault —
     * [command] must not reconnect-and-retry these (a bad-form error
     * would just recur).
     */
    private class PeerRefusedException(message: String) : IOException(message)

    private companion object {
        const val TAG = "P2pSession"
        const val CONNECT_TIMEOUT_MS = 15_000

        /**
         * Read timeout = bound on any single socket read. A timeout is an
         * IOException, so [command] handles it like a reset.
         */
        const val READ_TIMEOUT_MS = 60_000
    }
}
