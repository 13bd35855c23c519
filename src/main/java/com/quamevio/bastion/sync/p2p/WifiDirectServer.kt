package com.quamevio.bastion.sync.p2p

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FilterInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * P2P file server for Wi-Fi Direct sync. Everything is scoped to the one [root]
 * shared folder; when an [SSLContext] is supplied, each accepted peer socket is
 * raised to TLS in server mode before any command is read.
 */
class WifiDirectServer(
    private val root: File,
    private val tls: SSLContext? = null,
    private val manifest: StagingManifest? = null,
    private val onPeerSession: ((filesServed: Int, filesReceived: Int, bytes: Long, durationMs: Long) -> Unit)? = null,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var serverSocket: ServerSocket? = null
    // Transferring is true while any GET/PUT body is streaming. Shared across
    // concurrent peer sessions.
    private val activeTransfers = java.util.concurrent.atomic.AtomicInteger(0)
    /**
     * The first concurrent transfer sets the gate and only the last one to finish clears it, so
     * overlapping sessions do not clear each other's flag. The finally block keeps the count
     * balanced when a copy throws.
     */
    private inline fun <T> countedTransfer(block: () -> T): T {
        if (activeTransfers.incrementAndGet() == 1) {
            com.quamevio.bastion.core.network.NetworkGate.setTransferring(true)
        }
        try {
            return block()
        } finally {
            if (activeTransfers.decrementAndGet() == 0) {
                com.quamevio.bastion.core.network.NetworkGate.setTransferring(false)
            }
        }
    }

    /**
     * This is -1 before start() and after stop().
     */
    val port: Int get() = serverSocket?.localPort ?: -1

    /** Binds and starts accepting; returns the chosen port (0 = ephemeral). */
    fun start(bindAddress: InetAddress? = null, port: Int = 47820): Int {
        root.mkdirs()
        val socket = ServerSocket()
        // This must be set before bind to take effect.
        socket.reuseAddress = true
        socket.bind(InetSocketAddress(bindAddress, port))
        serverSocket = socket
        scope.launch {
            while (isActive && !socket.isClosed) {
                val client = try {
                    // When stop() closes the socket, accept throws, and that breaks this loop.
                    socket.accept()
                } catch (e: IOException) {
                    break
                }
                // Each peer runs as its own job under the scope's SupervisorJob, so one failing
                // session does not cancel the accept loop or the others.
                scope.launch { serve(client) }
            }
        }
        return socket.localPort
    }

    fun stop() {
        try {
            serverSocket?.close()
        } catch (_: IOException) {
        }
        serverSocket = null
        scope.cancel()
    }

    internal suspend fun serve(socket: Socket) {
        val conn = try {
            // When the handshake fails, the raw socket is closed here because the use block below
            // is never reached.
            tlsWrap(socket)
        } catch (e: IOException) {
            runCatching { socket.close() }
            return
        }
        val stats = SessionStats()
        val sessionStart = System.currentTimeMillis()
        conn.use {
            val input = BufferedInputStream(it.getInputStream())
            val output = BufferedOutputStream(it.getOutputStream())
            try {
                // Requests are handled one after another until an IOException, which is the only
                // way this loop ends.
                while (true) {
                    val req = P2pProtocol.readHeader(input)
                    handle(req, input, output, stats)
                }
            } catch (_: IOException) {
                // peer closed or disconnected — end of session
            }
        }
        // The callback fires only for sessions that moved at least one file.
        if (stats.filesServed > 0 || stats.filesReceived > 0) {
            onPeerSession?.invoke(
                stats.filesServed,
                stats.filesReceived,
                stats.bytes,
                System.currentTimeMillis() - sessionStart,
            )
        }
    }

    private class SessionStats {
        var filesServed = 0
        var filesReceived = 0
        var bytes = 0L
    }

    private suspend fun handle(req: JSONObject, input: BufferedInputStream, output: BufferedOutputStream, stats: SessionStats) {
        when (req.optString("cmd")) {
            "HELLO" -> reply(output, JSONObject().put("ok", true).put("v", 1))
            "LIST" -> doList(req, output)
            "GET" -> doGet(req, output, stats)
            "PUT" -> doPut(req, input, output, stats)
            "DEL", "DELDIR" -> doDelete(req, output)
            else -> reply(output, fail("unknown command"))
        }
    }

    private fun doList(req: JSONObject, output: BufferedOutputStream) {
        val rel = req.optString("path")
        val dir = resolve(rel)
        val entries = JSONArray()
        val listed = HashSet<String>()
        if (dir != null && dir.isDirectory) {
            dir.listFiles()?.forEach { f ->
                listed.add(f.name)
                entries.put(fileEntry(f.name, f.length(), f.lastModified(), f.isDirectory))
            }
        }
        // Staged manifest entries are listed too, unless a file of the same
        // name is already on disk.
        manifest?.entriesUnder(rel)?.forEach { entry ->
            if (listed.add(entry.name)) {
                entries.put(fileEntry(entry.name, entry.size, entry.mtime, entry.isDirectory))
            }
        }
        reply(output, JSONObject().put("ok", true).put("entries", entries))
    }

    private fun fileEntry(name: String, size: Long, mtime: Long, isDir: Boolean) =
        JSONObject().put("name", name).put("size", size).put("mtime", mtime).put("dir", isDir)

    private suspend fun doGet(req: JSONObject, output: BufferedOutputStream, stats: SessionStats) {
        val rel = req.optString("path")
        // Manifest entries take precedence; anything else resolves under the
        // shared root.
        val source = manifest?.get(rel) ?: resolve(rel)?.takeIf { it.isFile }?.let { StagingManifest.FileSource(it) }
        if (source == null) {
            reply(output, fail("no such file"))
            return
        }
        // The size is read before the source is opened and is the exact byte count promised to the
        // peer.
        val size = source.size
        val input = try {
            source.open()
        } catch (e: Exception) {
            // Report the open failure (a missing file, or a linked source whose access was revoked)
            // to the peer as an error reply.
            reply(output, fail(e.message ?: "source unavailable"))
            return
        }
        reply(output, JSONObject().put("ok", true).put("size", size))
        // The success header carrying the size goes out before the body, so a copy failure here
        // cannot be reported as an error reply. The IOException ends the whole session instead,
        // and the file is not counted.
        countedTransfer { input.use { P2pProtocol.copyExact(it, output, size) } }
        stats.filesServed++
        stats.bytes += size
    }

    private suspend fun doPut(req: JSONObject, input: BufferedInputStream, output: BufferedOutputStream, stats: SessionStats) {
        val size = req.optLong("size", -1)
        val dest = resolve(req.optString("path"))
        // The shared root itself is no file to write: its partial would land outside it.
        if (dest == null || size < 0 || dest == root.canonicalFile) {
            // The rejected body is still read off the stream, so the next header starts at the
            // right byte. A zero or negative size leaves nothing to drain.
            if (size > 0) P2pProtocol.drain(input, size)
            reply(output, fail("bad put"))
            return
        }
        dest.parentFile?.mkdirs()
        val partial = File(dest.parentFile, dest.name + ".part")
        // Counts the body bytes taken off the socket, so a failed write can drain the rest.
        var taken = 0L
        val body = object : FilterInputStream(input) {
            override fun read(b: ByteArray, off: Int, len: Int) = super.read(b, off, len).also { if (it > 0) taken += it }
        }
        try {
            countedTransfer { partial.outputStream().use { out -> P2pProtocol.copyExact(body, out, size) } }
            // The body goes to a .part file first, so a failed transfer leaves the previous file intact.
            if (dest.exists() && !dest.delete()) throw IOException("could not replace ${dest.name}")
            if (!partial.renameTo(dest)) throw IOException("could not finalize ${dest.name}")
            reply(output, JSONObject().put("ok", true))
            stats.filesReceived++
            stats.bytes += size
        } catch (e: IOException) {
            partial.delete()
            // The unread rest of the body is dropped, so the next header starts at the right byte.
            P2pProtocol.drain(input, size - taken)
            reply(output, fail(e.message ?: "put failed"))
        }
    }

    private fun doDelete(req: JSONObject, output: BufferedOutputStream) {
        val dest = resolve(req.optString("path"))
        if (dest == null) {
            reply(output, fail("path outside root"))
            return
        }
        // A path that is already gone counts as a successful delete. DEL and DELDIR share this
        // path, so a non-empty directory fails.
        if (!dest.exists() || dest.delete()) {
            reply(output, JSONObject().put("ok", true))
        } else {
            reply(output, fail("delete failed"))
        }
    }

    /** Server leg of the TLS handshake; returns the plain socket when no TLS context is set. */
    private fun tlsWrap(socket: Socket): Socket {
        val ssl = tls ?: return socket
        val factory = ssl.socketFactory
        // With autoClose set to true, closing the TLS socket also closes the accepted socket.
        val sslSocket = factory.createSocket(socket, socket.inetAddress.hostAddress, socket.port, true) as SSLSocket
        sslSocket.useClientMode = false
        sslSocket.startHandshake()
        return sslSocket
    }

    /** Canonical resolution pinned under [root]; null on traversal escape. */
    private fun resolve(path: String): File? {
        // Leading slashes are stripped so an absolute path resolves under root. An empty path
        // resolves to root itself.
        val clean = path.trim().trimStart('/')
        val rootCanon = root.canonicalFile
        val target = File(rootCanon, clean).canonicalFile
        // The separator suffix stops a sibling such as "/data/share2" from matching root
        // "/data/share". Canonical paths also collapse ".." segments and symlinks before this
        // check.
        return if (target == rootCanon || target.path.startsWith(rootCanon.path + File.separator)) {
            target
        } else {
            null
        }
    }

    private fun reply(output: BufferedOutputStream, obj: JSONObject) = P2pProtocol.writeHeader(output, obj)

    private fun fail(msg: String) = JSONObject().put("ok", false).put("error", msg)
}
