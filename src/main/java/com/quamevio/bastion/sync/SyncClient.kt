package com.quamevio.bastion.sync

import com.quamevio.bastion.sync.model.RemoteFile
import com.quamevio.bastion.sync.model.SyncServerProfile
import java.io.FileNotFoundException

interface SyncClient {
    suspend fun connect(profile: SyncServerProfile): Result<Unit>

    suspend fun listRemote(path: String): Result<List<RemoteFile>>

    suspend fun download(remotePath: String, localPath: String, onProgress: (Long, Long) -> Unit): Result<Unit>

    suspend fun upload(localPath: String, remotePath: String, onProgress: (Long, Long) -> Unit): Result<Unit>

    /**
     * Copies [from] to [to] on the server. Transports that cannot do so answer with
     * [Result.failure].
     */
    suspend fun copyRemote(from: String, to: String): Result<Unit> =
        Result.failure(UnsupportedOperationException("copy not supported by this transport"))

    suspend fun removeFile(remotePath: String): Result<Unit> =
        Result.failure(UnsupportedOperationException("removeFile not supported by this transport"))

    suspend fun removeDir(remotePath: String): Result<Unit> =
        Result.failure(UnsupportedOperationException("removeDir not supported by this transport"))

    /**
     * Upload that a transport may make conditional on the remote file matching [md5]. The
     * default ignores [md5] and delegates to the unconditional [upload].
     */
    suspend fun upload(
        localPath: String,
        remotePath: String,
        md5: String?,
        onProgress: (Long, Long) -> Unit,
    ): Result<Unit> = upload(localPath, remotePath, onProgress)

    /**
     * Server disk space ([ServerStorage]), or null when the transport cannot report it;
     * [ServerStorage.quota]/[ServerStorage.free] may still be null individually.
     */
    val storage: ServerStorage?
        get() = null

    /**
     * What the server reports about each map's build ([MapBuildStatus]), or a failure when
     * the transport cannot ask.
     */
    suspend fun mapStatus(
        mapsDir: String,
        names: List<String> = emptyList(),
    ): Result<List<MapBuildStatus>> =
        Result.failure(UnsupportedOperationException("mapStatus not supported by this transport"))

    /** Hosting notice for the review page, or null when there is none. */
    val hosting: HostingNotice?
        get() = null

    /** Named extensions this transport supports, from the `CAP_` flags; none by default. */
    val capabilities: Set<String>
        get() = emptySet()

    fun disconnect()

    companion object {
        /** Capability flags for [capabilities]. */
        const val CAP_COPY = "copy" // server-side file copy
        const val CAP_IF_MATCH = "if-match" // conditional upload
        const val CAP_CHUNKED_UPLOAD = "chunked-upload"
        const val CAP_STORAGE = "storage" // server disk space reports
        const val CAP_TOOLS = "tools"

        /** The index is sent along with a delete. */
        const val CAP_INDEX_ON_DELETE = "index-on-delete"
    }
}

/**
 * Whether [this] throwable reads as "the remote path does not exist": a
 * [FileNotFoundException], or a message containing "No such file".
 */
fun Throwable.isMissingOnServer(): Boolean =
    this is FileNotFoundException ||
        this.message?.contains("No such file", ignoreCase = true) == true

/**
 * Join [child] under [base] with a `/` separator; a blank result falls back to `/`.
 */
fun joinRemotePath(
    base: String,
    child: String,
): String {
    val joined = "${base.trimEnd('/')}/${child.trimStart('/')}"
    return joined.ifBlank { "/" }
}
