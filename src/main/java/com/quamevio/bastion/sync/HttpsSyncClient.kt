package com.quamevio.bastion.sync

import android.content.Context
import android.util.Base64

import com.quamevio.bastion.core.diagnostics.Diagnostics
import com.quamevio.bastion.core.enterprise.EnterpriseGrants
import com.quamevio.bastion.core.enterprise.TeamGrant
import com.quamevio.bastion.core.network.NetworkGate
import com.quamevio.bastion.sync.model.RemoteFile
import com.quamevio.bastion.sync.model.SyncServerProfile

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Sync client for the HTTPS file-server API under [API_ROOT]. Whole-file requests go through
 * [open]/[request]; uploads go as one PUT or, on servers that offer it, in resumable chunks.
 */
class HttpsSyncClient(
    private val credentials: CredentialStore,
    /** URL scheme of the server, "https" by default. */
    private val scheme: String = "https",
    /**
     * Directory for interrupted chunked-upload state, handed to [ResumeStore];
     * see [Companion.resumeDir].
     */
    resumeDir: File? = null,
    /**
     * Path segment inserted between the host and [API_ROOT] in every API URL.
     * Empty for a server that serves the API at its root.
     */
    private val apiPrefix: String = "",
    /**
     * Waits between chunk-PUT retries — injectable so tests run without real backoffs.
     */
    private val chunkRetryDelaysMs: List<Long> = ChunkedUploader.DEFAULT_RETRY_DELAYS_MS,
    /**
     * Read timeout for one chunk-PUT's answer, by chunk length.
     */
    private val chunkAnswerWaitMs: (Long) -> Int = ChunkRules::answerWaitMs,
    /**
     * Read timeout for whole-file requests and the other upload-session calls.
     */
    private val readTimeoutMs: Int = READ_TIMEOUT_MS,
    /**
     * Receives the enterprise grants, lane and callsign whenever a server answer carries them.
     */
    private val onServerIdentity: ((grants: List<TeamGrant>, lane: String?, callsign: String?) -> Unit)? = null,
) : SyncClient {

    private val resumeStore = ResumeStore(resumeDir)
    private var base: String? = null
    private var authHeader: String? = null
    private var account: String? = null
    private var caps: Set<String> = emptySet()
    private var chunkSize: Long? = null
    private var serverStorage: ServerStorage? = null
    private var hostingNotice: HostingNotice? = null

    /** Set once an answer carries the ended-hosting 403 body — every later request
     *  other than /ping then fails fast with it. */
    private var hostingRefusal: HostingEndedException? = null

    override val capabilities: Set<String> get() = caps
    override val storage: ServerStorage? get() = serverStorage
    override val hosting: HostingNotice? get() = hostingNotice

    override suspend fun connect(profile: SyncServerProfile): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // [apiPrefix] is placed between the host and the API root.
            base = "$scheme://${profile.host}:${profile.port}$apiPrefix${API_ROOT}"
            val password = profile.password ?: credentials.getPassword(profile.id)
                ?: throw IOException("No password stored for \"${profile.name}\"")
            val user = profile.username
                ?: throw IOException("This server has no user name on file — re-add it")
            // NO_WRAP keeps a line break out of the encoded credentials, which would break the
            // header.
            authHeader = "Basic " + Base64.encodeToString(
                "$user:$password".toByteArray(Charsets.UTF_8),
                Base64.NO_WRAP,
            )
            account = user
            // Server-derived state is cleared before the ping, so a reconnect never keeps the
            // previous server's capabilities, chunk size, storage or notice.
            caps = emptySet(); chunkSize = null; serverStorage = null; hostingNotice = null
            // A failed ping fails the whole connect. Ping is the one endpoint still allowed after
            // a hosting refusal, so connect can still learn caps then.
            request("GET", "ping").also {
                val body = bodyText(it)
                caps = parseCaps(body)
                hostingNotice = runCatching { HostingNotice.parse(JSONObject(body)) }.getOrNull()
                maybeApplyIdentity(body)
                it.disconnect()
            }
            // Any failure from /storage, including a non-JSON body, leaves storage unknown without
            // failing the connect.
            try { // storage is optional
                val storage = request(
                    "GET",
                    "storage"
                )
                val ss = JSONObject(bodyText(storage)).toServerStorage()
                serverStorage = ss
                storage.disconnect()
            } catch (_: Exception) {
                // leave serverStorage null
            }
            // Only a too-large answer is tolerated here; any other error from /max-upload fails
            // the whole connect.
            try {
                val mu = request(
                    "GET",
                    "max-upload"
                )
                // optLong gives 0 for a missing or non-numeric field, so 0 and negatives both mean
                // no chunk size.
                chunkSize = JSONObject(bodyText(mu)).optLong("chunkSize").takeIf { it > 0 }
                mu.disconnect()
            } catch (_: TooLargeException) {
                // leave chunkSize null
            }
        }.also { logConnect(profile, it) }
    }

    /** One-line connect summary into the [LOG_TAG] diagnostics: endpoint, verdict, and on
     *  success the capabilities, chunk size and free space. */
    private fun logConnect(profile: SyncServerProfile, result: Result<Unit>) {
        val endpoint = "${profile.host}:${profile.port}"
        result.onSuccess {
            Diagnostics.event(
                LOG_TAG,
                "connect https $endpoint ok caps=${caps.sorted().joinToString(",")} " +
                    "chunkSize=${chunkSize ?: "-"} free=${serverStorage?.free ?: "-"}",
            )
        }
        result.exceptionOrNull()?.let { e ->
            Diagnostics.event(LOG_TAG, "connect https $endpoint failed ${TransferErrors.outcome(e)}")
        }
    }

    /** The non-blank entries of the answer's `caps` array; empty when the body has none or isn't JSON. */
    private fun parseCaps(body: String): Set<String> = runCatching {
        // This return leaves parseCaps itself, so a body without a caps array gives an empty set.
        val arr = JSONObject(body).optJSONArray("caps") ?: return emptySet()
        (0 until arr.length()).mapNotNull { i -> arr.optString(i).takeUnless { it.isBlank() } }.toSet()
    }.getOrDefault(emptySet())

    override suspend fun copyRemote(from: String, to: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            if (!caps.contains("copy")) {
                throw UnsupportedOperationException("server has no copy")
            }
            // Both paths are form-encoded the same way as ?path=, so a space travels as "+".
            val q = "?from=" + URLEncoder.encode(from, "UTF-8") + "&to=" + URLEncoder.encode(to, "UTF-8")
            request("POST", "copy", extraQuery = q).disconnect()
        }
    }

    /** If [body] carries grants, a lane or a callsign, hand them to [onServerIdentity].
     *  Blank lane or callsign is passed as null. */
    private fun maybeApplyIdentity(body: String) {
        val callback = onServerIdentity ?: return
        val o = try {
            JSONObject(body)
        } catch (e: Exception) {
            return
        }
        // An answer without any of these keys leaves the previously reported identity untouched.
        if (o.has("grants") || o.has("callsign") || o.has("lane")) {
            val grants = EnterpriseGrants.parse(o.optJSONArray("grants")?.toString())
            val lane = o.optString("lane").trim().takeIf { it.isNotEmpty() }
            val callsign = o.optString("callsign").trim().takeIf { it.isNotEmpty() }
            callback(grants, lane, callsign)
        }
    }

    override suspend fun listRemote(path: String): Result<List<RemoteFile>> = withContext(Dispatchers.IO) {
        runCatching {
            val conn = request("GET", "list", path)
            val body = try {
                bodyText(conn)
            } finally {
                conn.disconnect()
            }
            val arr = JSONArray(body)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                val name = o.getString("name")
                RemoteFile(name, joinRemotePath(path, name), o.optLong("size", 0), o.optLong("mtime", 0), o.optBoolean("dir", false))
            }
        }
    }

    override suspend fun download(remotePath: String, localPath: String, onProgress: (done: Long, total: Long) -> Unit): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                val conn = request("GET", "file", remotePath, kind = TransferErrors.Kind.DOWNLOAD)
                val dest = File(localPath)
                // The mkdirs result is not checked; a missing directory surfaces when the part
                // file is opened.
                dest.parentFile?.mkdirs()
                // Stage to ".part" and rename on success, so a dropped stream never leaves a
                // truncated file at the destination.
                val part = File("$localPath.part")
                try {
                    // A length of -1 (unknown) becomes 0, so progress reports total 0 for a server
                    // that sends no Content-Length.
                    val total = conn.contentLengthLong.coerceAtLeast(0L)
                    TransferErrors.WordedInput(conn.inputStream, TransferErrors.Kind.DOWNLOAD).use { input ->
                        part.outputStream().use { out -> copyWithProgress(input, out, total, onProgress) }
                    }
                    // File.renameTo is not guaranteed to replace an existing file, so the old one
                    // is deleted first; between the two steps the destination is absent.
                    if (dest.exists() && !dest.delete()) throw IOException("Could not replace ${dest.name}")
                    if (!part.renameTo(dest)) throw IOException("Could not finalize ${dest.name}")
                } finally {
                    // After a successful rename the part file is gone and this does nothing; after
                    // a failure it removes the partial bytes.
                    part.delete()
                    conn.disconnect()
                }
            }
        }

    override suspend fun upload(localPath: String, remotePath: String, onProgress: (done: Long, total: Long) -> Unit): Result<Unit> =
        upload(localPath, remotePath, null, onProgress)

    /** Upload to [remotePath]; [md5], when it is a well-formed digest, is sent with a chunked
     *  upload instead of hashing the file again. */
    override suspend fun upload(
        localPath: String,
        remotePath: String,
        md5: String?,
        onProgress: (done: Long, total: Long) -> Unit,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val src = File(localPath)
            if (!src.exists()) throw FileNotFoundException("Not found: $localPath")
            if (ChunkRules.useChunks(caps, chunkSize, src.length())) {
                uploadInChunks(src, remotePath, md5, onProgress)
            } else {
                putFile(src, remotePath, onProgress)
            }
        }
    }

    /** Resumable chunked upload. The session is keyed by account and remote path in the
     *  [ResumeStore]; retries wait while the [NetworkGate] is not armed. */
    private suspend fun uploadInChunks(
        src: File,
        remotePath: String,
        md5: String?,
        onProgress: (done: Long, total: Long) -> Unit,
    ) {
        // A supplied digest is used only in lowercase MD5 form; otherwise the file is hashed.
        val digest: String = when {
            // Uppercase hex is accepted because it is lowercased first. Anything that is not 32
            // hex digits, such as a base64 digest, is ignored and the file is hashed.
            md5 != null && md5.lowercase().matches(MD5) -> md5.lowercase()
            else -> ChunkedUploader.md5Of(src)
        }
        val acct = account.orEmpty()
        // Keyed by account and path, e.g. "user|/docs/a.txt", so another account uploading the
        // same path never resumes this session. When not connected the account is empty and the
        // key is "|/docs/a.txt".
        val resumeKey = "$acct|$remotePath"
        ChunkedUploader(
            api = chunkApi,
            store = resumeStore,
            chunkSizeNow = chunkSize,
            retryDelaysMs = chunkRetryDelaysMs,
            mayRetry = { NetworkGate.armed.value },
        ).upload(src, remotePath, digest, resumeKey, onProgress)
    }

    /** Whole-file upload — single PUT, logged to the upload diagnostics with its duration. */
    private suspend fun putFile(src: File, remotePath: String, onProgress: (done: Long, total: Long) -> Unit) {
        val tag = ChunkedUploader.nameOf(remotePath)
        Diagnostics.event("upload", "start single PUT $tag size=${src.length()}")
        val t0 = System.currentTimeMillis()
        try {
            sendFile(src, remotePath, onProgress)
            Diagnostics.event("upload", "single PUT $tag ms=${System.currentTimeMillis() - t0} ok")
        } catch (e: IOException) {
            Diagnostics.event("upload", "single PUT $tag ms=${System.currentTimeMillis() - t0} ${TransferErrors.outcome(e)}")
            // Only IOExceptions are logged; cancellation and other errors pass through without a
            // finish line.
            throw e
        }
    }

    private suspend fun sendFile(src: File, remotePath: String, onProgress: (done: Long, total: Long) -> Unit) {
        val conn = open("PUT", "file", remotePath)
        try {
            conn.doOutput = true
            // With a fixed length, writing more bytes than declared throws, and closing after
            // fewer throws too, so a file that changes size mid-send fails instead of sending a
            // wrong body.
            conn.setFixedLengthStreamingMode(src.length()) // no chunked encoding
            try {
                src.inputStream().use { input ->
                    val raw = try {
                        // Asking for the output stream opens the connection, so a failure here is
                        // a CONNECT-phase error, not a send error.
                        conn.outputStream
                    } catch (e: IOException) {
                        throw TransferErrors.of(
                            e,
                            TransferErrors.Phase.CONNECT
                        )
                    }
                    TransferErrors.WordedOutput(raw, TransferErrors.Kind.UPLOAD).use { out ->
                        copyWithProgress(input, out, src.length(), onProgress)
                    }
                }
            } catch (e: IOException) {
                // An unreachable server stays that error. Otherwise a 413, or a body cut off
                // with no answer where ChunkRules reads that as too large, means the file
                // was too large for one piece.
                if (e is ServerUnreachableException) throw e
                // After a failed write the status may be unreadable too; null then means the
                // server never answered.
                val code = runCatching { conn.responseCode }.getOrNull()
                if (code == 413 || (code == null && ChunkRules.cutOffMeansTooLarge(
                        src.length(),
                        serverTakesChunks = caps.contains("chunked-upload"),
                    ))
                ) throw tooLarge(limit = null)
                throw e
            }
            checkSuccess(conn, kind = TransferErrors.Kind.UPLOAD) // 507 ⇒ NoSpaceException
        } finally {
            conn.disconnect()
        }
    }

    /** The [ChunkedUploadApi] wire mapping: JSON session/chunk/complete answers and the
     *  named statuses (404 gone, 409 conflict, 412 precondition, 422 digest mismatch,
     *  507 no space). Retry policy lives in [ChunkedUploader]. */
    private val chunkApi = object : ChunkedUploadApi {
        override fun start(target: String, length: Long, md5: String): ChunkedUploadApi.Started {
            val conn = uploadConnection(
                "POST", "upload",
                query = "?path=" + URLEncoder.encode(target, "UTF-8"),
                headers = mapOf("Upload-Length" to length.toString(), "Upload-MD5" to md5),
                contentLength = 0L,
            )
            try {
                if (codeOf(conn) == 507) throw NoSpaceException()
                checkSuccess(conn, target)
                val root = JSONObject(answerBody(conn))
                return ChunkedUploadApi.Started(
                    id = root.getString("id"),
                    chunkSize = root.optLong("chunkSize", chunkSize ?: 0).takeIf { it > 0 }
                        ?: throw IOException("The server named no chunk size"),
                    offset = root.optLong("offset", 0),
                    expires = root.optLong("expires", 0),
                )
            } finally {
                conn.disconnect()
            }
        }

        override fun status(id: String): ChunkedUploadApi.Status? {
            // The id is form-encoded so that it stays a single path segment.
            val conn = uploadConnection("GET", "upload/${enc(id)}")
            try {
                if (codeOf(conn) == 404) return null
                checkSuccess(conn)
                val root = JSONObject(answerBody(conn))
                return ChunkedUploadApi.Status(
                    root.getLong("offset"),
                    root.getLong("length"),
                    root.optLong("expires", 0),
                )
            } finally {
                conn.disconnect()
            }
        }

        override fun putChunk(
            id: String, offset: Long, file: File, length: Long, sent: (Long) -> Unit,
        ): ChunkedUploadApi.ChunkAnswer {
            val conn = uploadConnection(
                "PUT", "upload/${enc(id)}", query = "?offset=$offset",
                contentLength = length,
                // The answer only comes once the whole chunk is through, so its wait is sized to the chunk.
                readTimeoutMs = chunkAnswerWaitMs(length),
            )
            try {
                writeRange(conn, file, offset, length, sent)
                return when (codeOf(conn)) {
                    404 -> ChunkedUploadApi.ChunkAnswer.Gone
                    // A 409 without a JSON offset in its body makes getLong throw a JSONException
                    // rather than an IOException.
                    409 -> ChunkedUploadApi.ChunkAnswer.Conflict(jsonOf(conn.errorStream).getLong("offset"))
                    else -> {
                        checkSuccess(conn)
                        val root = JSONObject(answerBody(conn))
                        ChunkedUploadApi.ChunkAnswer.Ok(root.getLong("offset"), root.optLong("expires", 0))
                    }
                }
            } finally {
                conn.disconnect()
            }
        }

        override fun complete(id: String): ChunkedUploadApi.Completion {
            val conn = uploadConnection("POST", "upload/${enc(id)}/complete", contentLength = 0)
            return try {
                when (val code = codeOf(conn)) {
                    404 -> ChunkedUploadApi.Completion.Gone
                    412 -> ChunkedUploadApi.Completion.Precondition
                    422 -> ChunkedUploadApi.Completion.Mismatch(jsonOf(conn.errorStream).optString("error"))
                    507 -> ChunkedUploadApi.Completion.NoSpace
                    else -> {
                        // checkSuccess always throws on a non-2xx code, so Done is only ever
                        // returned for a 2xx answer.
                        if (code !in 200..299) checkSuccess(conn)
                        ChunkedUploadApi.Completion.Done
                    }
                }
            } finally {
                conn.disconnect()
            }
        }

        override fun abort(id: String) {
            val conn = uploadConnection("DELETE", "upload/${enc(id)}")
            try {
                // The status is read only to complete the exchange; its value is ignored, but an
                // unreadable answer still throws.
                codeOf(conn)
            } finally {
                conn.disconnect()
            }
        }
    }

    /** A configured upload-session connection. Without [contentLength] there's no request
     *  body, so it connects; with one the body length is fixed and an empty body is
     *  committed at once. A connect-phase IOException fails typed. */
    private fun uploadConnection(
        method: String,
        endpoint: String,
        query: String = "",
        headers: Map<String, String> = emptyMap(),
        contentLength: Long? = null,
        readTimeoutMs: Int = this.readTimeoutMs,
    ): HttpURLConnection {
        // A null base means connect has not run or disconnect was called.
        val b = base ?: throw IOException("Not connected")
        // Unlike open, this refuses every endpoint after a hosting refusal; no upload call is
        // exempt.
        hostingRefusal?.let { throw it }
        // Fail closed while the network gate is not armed.
        NetworkGate.checkArmed().getOrThrow()
        val conn = (URL("$b/$endpoint$query").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = CONNECT_TIMEOUT_MS
            // Inside apply, this is the connection, while readTimeoutMs is the parameter, which
            // may be a chunk-sized wait rather than the client default.
            this.readTimeout = readTimeoutMs
            setRequestProperty("Authorization", authHeader)
            for ((k, v) in headers) setRequestProperty(k, v)
        }
        try {
            if (contentLength != null) {
                conn.doOutput = true
                conn.setFixedLengthStreamingMode(contentLength)
                // Closing the empty stream sends the request, so the status can be read next.
                if (contentLength == 0L) conn.outputStream.close() // commit the empty body
            } else {
                conn.connect()
            }
        } catch (e: IOException) { // CONNECT phase
            conn.disconnect()
            throw TransferErrors.of(
                e,
                TransferErrors.Phase.CONNECT
            )
        }
        return conn
    }

    /** Stream bytes [offset, offset+length) of [file] into [conn]'s body, reporting the
     *  running total to [sent]. */
    private fun writeRange(conn: HttpURLConnection, file: File, offset: Long, length: Long, sent: (Long) -> Unit) {
        RandomAccessFile(file, "r").use { raf ->
            raf.seek(offset)
            val out = try {
                conn.outputStream
            } catch (e: IOException) { // CONNECT phase
                throw TransferErrors.of(
                    e,
                    TransferErrors.Phase.CONNECT
                )
            }
            val buf = ByteArray(65536)
            var sentBytes = 0L
            while (sentBytes < length) {
                // Each read is capped at what is left. For example, a 100000-byte chunk reads
                // 65536 bytes and then 34464.
                val n = raf.read(buf, 0, minOf(buf.size.toLong(), length - sentBytes).toInt())
                if (n < 0) throw IOException("The file got shorter while it was being sent")
                try {
                    out.write(buf, 0, n)
                } catch (e: IOException) { // SEND phase
                    throw TransferErrors.of(
                        e,
                        TransferErrors.Phase.SEND
                    )
                }
                sentBytes += n
                sent(sentBytes)
            }
            try {
                // Closing completes the fixed-length body; it throws if fewer bytes were written
                // than declared.
                out.close()
            } catch (e: IOException) { // SEND phase — the chunk body's completion
                throw TransferErrors.of(
                    e,
                    TransferErrors.Phase.SEND
                )
            }
        }
    }

    /** Response code, with an IOException mapped to the ANSWER phase. */
    private fun codeOf(conn: HttpURLConnection): Int = try {
        conn.responseCode
    } catch (e: IOException) {
        throw TransferErrors.of(
            e,
            TransferErrors.Phase.ANSWER
        )
    }

    /** Success-body read, ANSWER-phase-mapped. */
    private fun answerBody(conn: HttpURLConnection): String = try {
        conn.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
    } catch (e: IOException) {
        throw TransferErrors.of(
            e,
            TransferErrors.Phase.ANSWER
        )
    }

    /**
     * A missing, empty or non-JSON body yields an empty object, so only the later getLong or
     * optString decides whether it fails.
     */
    private fun jsonOf(stream: java.io.InputStream?): JSONObject =
        runCatching { JSONObject(stream?.use { String(it.readBytes(), Charsets.UTF_8) } ?: "") }
            .getOrDefault(JSONObject())

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    private fun tooLarge(limit: Long?): TooLargeException {
        // The limit is in bytes and shown in whole MB, rounded down: 104857600 gives "100 MB" and
        // 1572864 gives "1 MB".
        val detail = if (limit != null) " (limit ${limit / 1_048_576} MB)" else " to take in one piece"
        return TooLargeException("Too large for the server$detail")
    }

    override suspend fun removeFile(remotePath: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching { request("DELETE", "file", remotePath).disconnect() }
    }

    override suspend fun removeDir(remotePath: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching { request("DELETE", "dir", remotePath).disconnect() }
    }

    override suspend fun mapStatus(mapsDir: String, names: List<String>): Result<List<MapBuildStatus>> =
        withContext(Dispatchers.IO) {
            runCatching {
                names.map { name ->
                    val path = if (mapsDir.isBlank()) "/$name" else "$mapsDir/$name"
                    val conn = request("GET", "mapcheck", path, kind = TransferErrors.Kind.MAPCHECK)
                    val body = try {
                        bodyText(conn, TransferErrors.Kind.MAPCHECK)
                    } finally {
                        conn.disconnect()
                    }
                    parseBuildStatus(JSONObject(body), name)
                }
            }
        }

    /**
     * Only the address and credentials are dropped; capabilities, storage and the hosting notice
     * keep their last values until the next connect.
     */
    override fun disconnect() { base = null; authHeader = null }

    /** Authenticated request against the API root. [path] is percent-encoded into `?path=`
     *  (null for path-less endpoints like /ping); [extraQuery] appends pre-encoded params
     *  (e.g. /copy's from/to). A PUT is left for the caller to write; a POST commits an
     *  empty body; anything else connects. The status is not checked here — see [request]. */
    private fun open(method: String, endpoint: String, path: String? = null, extraQuery: String = ""): HttpURLConnection {
        val b = base ?: throw IOException("Not connected")
        // Only /ping may still go out after a hosting refusal.
        if (endpoint != "ping") hostingRefusal?.let { throw it }
        // Fail closed while the network gate is not armed: connect, listings and downloads too.
        NetworkGate.checkArmed().getOrThrow()
        // URLEncoder uses form encoding, so a space in the path is sent as "+".
        val query = (if (path == null) "" else "?path=" + URLEncoder.encode(path, "UTF-8")) + extraQuery
        val conn = (URL("$b/$endpoint$query").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = CONNECT_TIMEOUT_MS
            // Inside apply, a bare readTimeout is the connection's own property, so the qualifier
            // is needed to read the client's configured timeout.
            readTimeout = this@HttpsSyncClient.readTimeoutMs
            setRequestProperty("Authorization", authHeader)
        }
        try {
            when (method) {
                "PUT" -> Unit // body comes from the caller writing to outputStream
                "POST" -> { // bodyless POST: commit an empty body before reading
                    conn.doOutput = true
                    conn.setFixedLengthStreamingMode(0)
                    conn.outputStream.close()
                }
                // Connect here so a connect failure maps to the CONNECT phase.
                else -> conn.connect()
            }
        } catch (e: IOException) { // CONNECT phase
            conn.disconnect()
            throw TransferErrors.of(
                e,
                TransferErrors.Phase.CONNECT
            )
        }
        return conn
    }

    /**
     * A non-2xx status throws and closes the connection; on success the caller owns it and must
     * disconnect.
     */
    private fun request(method: String, endpoint: String, path: String? = null, extraQuery: String = "", kind: TransferErrors.Kind = TransferErrors.Kind.REQUEST): HttpURLConnection =
        open(method, endpoint, path, extraQuery).also {
            try {
                checkSuccess(it, path, kind)
            } catch (e: Exception) {
                it.disconnect()
                throw e
            }
        }

    private fun bodyText(conn: HttpURLConnection, kind: TransferErrors.Kind = TransferErrors.Kind.REQUEST): String =
        TransferErrors.WordedInput(conn.inputStream, kind).use { String(it.readBytes(), Charsets.UTF_8) }

    private fun checkSuccess(conn: HttpURLConnection, path: String? = null, kind: TransferErrors.Kind = TransferErrors.Kind.REQUEST) {
        val code = try {
            conn.responseCode
        } catch (e: IOException) { // ANSWER phase
            throw TransferErrors.of(e, TransferErrors.Phase.ANSWER, kind)
        }
        if (code in 200..299) return
        // A missing error stream reads as an empty body.
        val raw = conn.errorStream?.use { String(it.readBytes(), Charsets.UTF_8) }.orEmpty()
        // A 503 with a map status body is raised typed: a building map is state, not an error.
        if (code == 503) {
            val body = runCatching { JSONObject(raw) }.getOrNull()
            if (body != null && body.has("state")) {
                val name = path?.substringAfterLast('/').orEmpty()
                throw MapNotReadyException(
                    parseBuildStatus(body, name),
                    conn.getHeaderField("Retry-After")?.trim()?.toLongOrNull(),
                )
            }
        }
        // At most 200 characters of the server's body go into a message.
        val brief = raw.take(200)
        val e1: Throwable = when (code) {
            401 -> IOException("Authentication failed \u2014 check username and credentials")
            409 -> IOException("Server refused: ${brief.ifBlank { "conflict" }}")
            // 422: the server does not take this file there; only the file name is quoted back.
            422 -> IOException("The server does not take this file there${if (path != null) ": ${path.substringAfterLast('/')}" else ""}")
            507 -> NoSpaceException()
            // An ended-hosting 403 body is remembered; every other 403 is ForbiddenException.
            403 -> HostingEndedException.fromBody(raw).also { ended ->
                if (ended != null) {
                    hostingRefusal = ended
                    // Keep an already refused notice; otherwise take this one.
                    if (hostingNotice?.refused != true) hostingNotice = HostingNotice.of(ended)
                    Diagnostics.event(
                        LOG_TAG,
                        "refused: hosting ${if (ended.removed) "removed" else "ended"} readOnlyUntil=${ended.readOnlyUntil ?: "-"}"
                    )
                }
            } ?: ForbiddenException(path)
            404 -> FileNotFoundException("Not found on server${if (path != null) ": $path" else ""}")
            412 -> PreconditionFailedException(path)
            // 413: the server may name its limit in the body.
            413 -> tooLarge(limitOf(raw))
            else -> IOException("Server error $code${if (brief.isNotBlank()) ": $brief" else ""}")
        }
        throw e1
    }

    /** The server's advertised limit, when its answer carries one. */
    private fun limitOf(raw: String): Long? = runCatching {
        JSONObject(raw).let { if (it.has("limit")) it.getLong("limit") else null }
    }.getOrNull()

    /** One flat-JSON map status object — [fallbackName] when it carries no name. */
    private fun parseBuildStatus(o: JSONObject, fallbackName: String): MapBuildStatus = MapBuildStatus(
        name = o.optString("name").takeIf { it.isNotBlank() } ?: fallbackName,
        state = o.optString("state", "building"),
        progress = if (o.has("progress")) o.optDouble("progress").takeUnless { it.isNaN() } else null,
        etaSeconds = if (o.has("eta_seconds")) o.optLong("eta_seconds") else null,
        position = if (o.has("position")) o.optInt("position") else null,
        waiting = o.optString("waiting").takeIf { it.isNotBlank() },
    )

    private suspend fun copyWithProgress(input: java.io.InputStream, output: OutputStream, total: Long, onProgress: (Long, Long) -> Unit) {
        val ctx = currentCoroutineContext()
        val buf = ByteArray(65536)
        var done = 0L
        while (true) {
            // Checked before every read, so cancellation stops the copy within one 64 KiB buffer.
            ctx.ensureActive() // cancellation surfaces here; the callers' use blocks close the streams
            val n = input.read(buf)
            if (n < 0) return
            output.write(buf, 0, n); done += n; onProgress(done, total)
        }
    }

    companion object {
        const val API_ROOT = "/api/v1/sync"
        const val LOG_TAG = "sync"
        private const val CONNECT_TIMEOUT_MS = 15_000
        private const val READ_TIMEOUT_MS = 60_000
        /**
         * Exactly 32 lowercase hex digits; the whole string must match.
         */
        private val MD5 = Regex("[0-9a-f]{32}") // applied to the lowercased digest

        /** The on-device directory for chunked-upload resume state. */
        fun resumeDir(context: Context): File = File(context.filesDir, "sync-uploads")

    }
}
