package com.quamevio.bastion.sync

import java.io.File
import java.io.UnsupportedEncodingException

/**
 * The wire conversation, and nothing else, so the engine's decisions can be
 * exercised without a server.
 */
interface ChunkedUploadApi {
    data class Started(val id: String, val chunkSize: Long, val offset: Long, val expires: Long)
    /**
     * length is what the server holds for this id. resumeAt takes the offset only when length
     * equals the local size and the offset lies in 0..size.
     */
    data class Status(val offset: Long, val length: Long, val expires: Long)

    /**
     * The answer to one chunk. Ok carries the new offset, Conflict carries
     * the server's true offset, Gone means the upload no longer exists.
     */
    sealed interface ChunkAnswer {
        data class Ok(val offset: Long, val expires: Long) : ChunkAnswer
        /**
         * The server's offset replaces the local one; the next chunk goes from there.
         */
        data class Conflict(val offset: Long) : ChunkAnswer
        data object Gone : ChunkAnswer
    }

    sealed interface Completion {
        data object Done : Completion
        data class Mismatch(val error: String) : Completion
        data object Precondition : Completion
        data object NoSpace : Completion
        data object Gone : Completion
    }

    @Throws(NoSpaceException::class, UnsupportedEncodingException::class)
    fun start(target: String, length: Long, md5: String): Started
    fun status(id: String): Status?

    /**
     * Uploads one chunk of [length] bytes read from [file] at [offset];
     * [sent] reports the bytes sent so far.
     */
    fun putChunk(id: String, offset: Long, file: File, length: Long, sent: (Long) -> Unit): ChunkAnswer
    fun complete(id: String): Completion
    fun abort(id: String)
}
