/*
 * Talks to a library server over HTTP with Basic auth. connect builds the base URL and auth
 * header, keeps them in two mutable fields, and pings the server. listManifest and download then
 * read those fields through request and open, so they fail with "Not connected" until connect has
 * run and after disconnect. request returns only connections whose status is 2xx, and the caller
 * must read the body and disconnect. download streams into a sibling ".part" file and renames it
 * over the target only once the copy finishes.
 */
package com.quamevio.bastion.sync

import com.quamevio.bastion.core.network.NetworkGate
import com.quamevio.bastion.sync.model.SyncServerProfile
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Base64
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Client for a shared library server speaking a small HTTP protocol: [connect] with Basic
 * auth, then [listManifest] and [download]. All network work runs on [Dispatchers.IO].
 */
class LibrarySyncClient(
    private val credentials: CredentialStore,
    private val scheme: String = "https",
) {
    /**
     * Set by connect and read by open. Null means no connection has been made, or disconnect
     * cleared it.
     */
    private var base: String? = null
    private var authHeader: String? = null

    /**
     * Point the client at [profile] and ping it. Returns the tier the library grants, or
     * null when it reports none.
     */
    suspend fun connect(profile: SyncServerProfile): Result<String?> = withContext(Dispatchers.IO) {
        runCatching {
            // A disarmed gate throws here, and runCatching turns that into a failed Result before
            // any credential or URL is touched.
            NetworkGate.checkArmed().getOrThrow()
            // A password on the profile takes precedence. The stored credential is used only when
            // the profile has none.
            val credential = profile.password ?: credentials.getPassword(profile.id)
                ?: throw IOException("No library credential stored for \"${profile.name}\"")

            // The port is left out only for the https default. Port 443 with https gives "host",
            // 8443 gives "host:8443", and 443 with an http scheme gives "host:443".
            val host = if (profile.port == 443 && scheme == "https") profile.host else "${profile.host}:${profile.port}"
            // Falls back to the default library mount when the profile sets no path.
            val remote = profile.remotePath.trim().ifEmpty { "/api/v1/library" }
            base = "$scheme://$host${remote.trimEnd()}"
            // The Basic value is Base64 of "username:credential" in UTF-8. It is sent unchanged on
            // every later request.
            authHeader = "Basic " + Base64.getEncoder()
                .encodeToString("${profile.username}:$credential".toByteArray(Charsets.UTF_8))

            val ping = request("GET", "ping")
            val body = try {
                // The whole ping body is read into memory. The finally block disconnects even when
                // reading fails.
                ping.inputStream.use { s -> String(s.readBytes(), Charsets.UTF_8) }
            } finally {
                ping.disconnect()
            }
            // An unparseable body throws JSONException, which becomes a failed Result. The blank
            // and "null" checks map an absent or JSON-null tier to null.
            JSONObject(body).optString("tier").takeIf { it.isNotBlank() && it != "null" }
        }
    }

    /**
     * GET <base>/list. Entries whose path is blank are dropped rather than guessed at —
     * a manifest line the client cannot name is a manifest line it must not download.
     */
    suspend fun listManifest(): Result<Manifest> = withContext(Dispatchers.IO) {
        runCatching {
            val conn = request("GET", "list")
            val body = try {
                conn.inputStream.use { s -> String(s.readBytes(), Charsets.UTF_8) }
            } finally {
                conn.disconnect()
            }
            val obj = JSONObject(body)
            val entriesJson = obj.optJSONArray("entries")
            val entries = ArrayList<Entry>()
            // A missing "entries" array runs the loop zero times, giving a manifest with an empty
            // list.
            for (i in 0 until (entriesJson?.length() ?: 0)) {
                // Array elements that are not objects are skipped as well.
                val e = entriesJson?.optJSONObject(i) ?: continue
                val p = e.optString("path").trim()
                if (p.isEmpty()) continue
                entries += Entry(
                    path = p,
                    sizeBytes = e.optLong("size", 0L),
                    md5 = e.optString("md5"),
                    // Per-entry tier; null when absent.
                    tier = e.optString("tier").takeIf { it.isNotBlank() && it != "null" },
                )
            }
            // Top-level tier of the library; null when blank or the literal "null".
            Manifest(
                tier = obj.optString("tier").takeIf { it.isNotBlank() && it != "null" },
                entries = entries,
            )
        }
    }

    /**
     * GET <base>/file?path=<path>, streamed to `[localPath].part` and then renamed to [localPath].
     *
     * [onProgress] reports (bytesRead, totalBytes) — totalBytes is 0 when the server sent no
     * content-length.
     */
    suspend fun download(
        presentedPath: String,
        localPath: String,
        onProgress: (bytesRead: Long, totalBytes: Long) -> Unit,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val conn = request("GET", "file", presentedPath)
            val target = File(localPath)
            target.parentFile?.mkdirs()
            val partial = File("$localPath.part")
            try {
                // contentLengthLong is -1 when the length is unknown. Coercing it gives the 0 that
                // onProgress documents.
                val totalBytes = conn.contentLengthLong.coerceAtLeast(0L)
                conn.inputStream.use { input ->
                    partial.outputStream().use { output ->
                        copyWithProgress(input, output, totalBytes, onProgress)
                    }
                }
                // The existing target is removed first because renameTo does not replace an
                // existing file on every platform.
                if (target.exists() && !target.delete()) {
                    throw IOException("Could not replace ${target.name}")
                }
                if (!partial.renameTo(target)) {
                    throw IOException("Could not finalize ${target.name}")
                }
            } finally {
                // After a successful rename the ".part" file no longer exists, so this is a no-op.
                // On failure or cancellation it discards the partial data, so a retry starts from
                // byte zero.
                partial.delete()
                conn.disconnect()
            }
        }
    }

    /** Drop all per-connection state. The credential stays in [CredentialStore]. */
    fun disconnect() {
        base = null
        authHeader = null
    }

    /**
     * Only builds and configures the connection. No network traffic happens until the response
     * code is read. URLEncoder turns "a b/c.pdf" into "?path=a+b%2Fc.pdf".
     */
    private fun open(method: String, endpoint: String, relPath: String? = null): HttpURLConnection {
        val b = base ?: throw IOException("Not connected")
        val q = if (relPath == null) "" else "?path=" + URLEncoder.encode(relPath, "UTF-8")
        return (URL("$b/$endpoint$q").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            setRequestProperty("Authorization", authHeader)
        }
    }

    /**
     * Reading the response code inside checkSuccess performs the request. Any failure disconnects
     * before rethrowing, so callers only ever own successful connections.
     */
    private fun request(method: String, endpoint: String, relPath: String? = null): HttpURLConnection {
        val conn = open(method, endpoint, relPath)
        try {
            checkSuccess(conn, relPath)
            return conn
        } catch (e: Exception) {
            conn.disconnect()
            throw e
        }
    }

    private fun checkSuccess(conn: HttpURLConnection, relPath: String? = null) {
        val code = try {
            // Connection, DNS and timeout errors surface here as IOException and are rewrapped
            // with a user-facing message, keeping the cause.
            conn.responseCode
        } catch (e: IOException) {
            throw IOException("Could not reach the library — check the address and your connection", e)
        }

        if (code !in 200..299) {
            // At most the first 200 characters of the error body are kept. With no error stream
            // the snippet is empty and is omitted from the message.
            val snippet = conn.errorStream?.use {
                String(it.readBytes(), Charsets.UTF_8).take(200)
            } ?: ""
            // Rejected credentials, missing files and other server errors each get their own message.
            throw when (code) {
                401, 403 -> IOException(
                    "The library rejected this credential. A library code is redeemed at " +
                        "redeem.example and issues its own QR — a personal server's token will not work here.",
                )
                // FileNotFoundException is an IOException subclass, so callers can single out a
                // 404 by type.
                404 -> FileNotFoundException(
                    "Not available on your library tier" + if (relPath != null) ": $relPath" else "",
                )
                else -> IOException("Library server error $code" + if (snippet.isNotBlank()) ": $snippet" else "")
            }
        }
    }

    private suspend fun copyWithProgress(
        input: InputStream,
        output: OutputStream,
        totalBytes: Long,
        onProgress: (Long, Long) -> Unit,
    ) {
        val buffer = ByteArray(COPY_BUFFER_BYTES)
        var written = 0L
        while (true) {
            // Cancellation is checked between reads, so a cancelled download stops after the block
            // in progress, which is at most 64 KiB.
            coroutineContext.ensureActive()
            val read = input.read(buffer)
            if (read < 0) break
            output.write(buffer, 0, read)
            written += read
            // The callback runs on the IO dispatcher thread, once per block, with a cumulative
            // byte count.
            onProgress(written, totalBytes)
        }
    }

    data class Manifest(val tier: String?, val entries: List<Entry>)
    data class Entry(val path: String, val sizeBytes: Long, val md5: String, val tier: String?)

    companion object {
        /**
         * Both values are milliseconds. The read timeout bounds each blocking read, not the whole
         * download.
         */
        private const val CONNECT_TIMEOUT_MS = 15_000
        private const val READ_TIMEOUT_MS = 60_000
        private const val COPY_BUFFER_BYTES = 65_536
    }
}
