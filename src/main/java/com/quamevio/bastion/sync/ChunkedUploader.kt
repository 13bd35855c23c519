package com.quamevio.bastion.sync

import com.quamevio.bastion.core.diagnostics.Diagnostics
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/**
 * Uploads a file in chunks over [ChunkedUploadApi]: start a session, send
 * contiguous chunks, complete. The session is kept in [ResumeStore] after
 * each chunk so an interrupted upload can resume from the offset the server
 * reports.
 */
class ChunkedUploader(
    private val api: ChunkedUploadApi,
    private val store: ResumeStore,
    private val now: () -> Long = System::currentTimeMillis,
    private val retryDelaysMs: List<Long> = DEFAULT_RETRY_DELAYS_MS,
    /** Whether a failed chunk may still be retried; asked before each pause
     *  and again before the server's status is checked. */
    private val mayRetry: () -> Boolean = { true },
    /** Passed to [ChunkRules.resumedChunkSize] when a kept session is resumed. */
    private val chunkSizeNow: Long? = null,
    /** Chunk sizing parameters for [ChunkRules]. */
    private val sizing: ChunkRules.Sizing = ChunkRules.Sizing(),
) {

    /**
     * Uploads [file] to [target], checked against [md5] and resumable under [key].
     * [onProgress] gets the bytes on the server and the total.
     *
     * @throws IOException when the server lost the upload twice, or a chunk
     *   could not be sent.
     */
    suspend fun upload(
        file: File,
        target: String,
        md5: String,
        key: String,
        onProgress: (Long, Long) -> Unit,
    ) {
        val size = file.length()
        log("start chunked ${nameOf(target)} size=$size")
        if (attempt(file, target, md5, key, size, onProgress)) return
        log("start over ${nameOf(target)}")
        // The lost session was aborted and its key cleared, so this second attempt does not resume
        // it.
        if (attempt(file, target, md5, key, size, onProgress)) return
        log("failed ${nameOf(target)}: the server lost the upload twice")
        // Reached only after both sessions were lost or rejected at completion.
        throw IOException("The upload could not be completed on the server")
    }

    /**
     * Upload in one session. True when done; false when the server lost the
     * upload and it should start over.
     */
    private suspend fun attempt(
        file: File,
        target: String,
        md5: String,
        key: String,
        size: Long,
        onProgress: (Long, Long) -> Unit,
    ): Boolean {
        val session = begin(target, md5, key, size)
        if (!sendChunks(session, file, target, md5, key, size, onProgress)) {
            // sendChunks returns false only on a 404.
            return dropAndRetry(key, session.id)
        }
        return finish(session, key, target)
    }

    private fun begin(
        target: String,
        md5: String,
        key: String,
        size: Long,
    ): Session {
        resumeKept(target, md5, key, size)?.let { return it }

        val started = try {
            api.start(target, size, md5)
        } catch (e: IOException) {
            log(if (e is NoSpaceException) "start refused 507 no space"
                else "start failed ${TransferErrors.outcome(e)}")
            throw e
        }
        val session = Session(
            id = started.id,
            max = started.chunkSize,
            offset = started.offset,
            expires = started.expires,
            current = ChunkRules.firstChunkSize(0L, started.chunkSize, sizing),
        )
        log("started max=${session.max} chunk=${session.current}")
        // Saved before any chunk is sent, so an interruption during the first chunk can still
        // resume this session.
        keep(key, target, size, md5, session)
        return session
    }

    /**
     * Resumes the kept session if it still fits the file and the server still
     * has it at a usable offset; otherwise the kept session is aborted and
     * cleared. Null means start a new session.
     */
    private fun resumeKept(
        target: String,
        md5: String,
        key: String,
        size: Long
    ): Session? {
        val kept = store.load(key)
        return when (val action = ChunkRules.resume(kept, size, md5, now())) {
            is ChunkRules.Resume.Check -> {
                val at = ChunkRules.resumeAt(api.status(action.id), size)
                // The kept state is also checked so its chunk sizes can be read below.
                if (at == null || kept == null) {
                    log("resume refused: the server no longer has it, or not as kept; starting anew")
                    abortQuietly(action.id)
                    store.clear(key)
                    null
                } else {
                    val max = ChunkRules.resumedChunkSize(kept.chunkSize, chunkSizeNow)
                    val session = Session(
                        id = action.id,
                        max = max,
                        offset = at,
                        expires = kept.expires,
                        current = ChunkRules.firstChunkSize(kept.current, max, sizing),
                    )
                    log("resume ${nameOf(target)} at=$at of $size max=$max chunk=${session.current}")
                    session
                }
            }
            is ChunkRules.Resume.StartOver -> {
                log("kept upload no longer fits the file (changed or expired); starting anew")
                abortQuietly(action.id)
                store.clear(key)
                null
            }
            ChunkRules.Resume.Fresh -> null
        }
    }

    /** True when all bytes are on the server; false when the server no longer has the upload. */
    private suspend fun sendChunks(
        session: Session,
        file: File,
        target: String,
        md5: String,
        key: String,
        size: Long,
        onProgress: (Long, Long) -> Unit,
    ): Boolean {
        val context = coroutineContext
        // A resumed session may already hold every byte, and then it goes straight to completion.
        if (session.offset >= size) return true // everything is already on the server

        context.ensureActive()
        var sentFrom = session.offset
        while (true) {
            val answer = try {
                putWithRetry(session, file, size, onProgress)
            } catch (e: IOException) {
                // Keep the session so a later run can resume it.
                keep(key, target, size, md5, session)
                throw e
            }
            when (answer) {
                is ChunkedUploadApi.ChunkAnswer.Ok -> {
                    session.offset = answer.offset
                    session.expires = answer.expires
                }

                is ChunkedUploadApi.ChunkAnswer.Conflict -> {
                    // The server's offset is the one that counts, as long as it is a plausible one.
                    if (answer.offset != sentFrom && answer.offset in 0..size) {
                        log("409 at=$sentFrom server=${answer.offset}: going on from the server's offset")
                        session.offset = answer.offset
                    } else {
                        log("409 at=$sentFrom server=${answer.offset}: lost track")
                        throw IOException("The server lost track of the upload")
                    }
                }

                ChunkedUploadApi.ChunkAnswer.Gone -> {
                    log("404 the server no longer has the upload")
                    return false
                }
            }
            // Saved after every answer, including an offset taken from a 409. A cancellation at
            // the next check leaves a resumable state.
            keep(key, target, size, md5, session)

            if (session.offset >= size) return true
            context.ensureActive()
            sentFrom = session.offset
        }
    }

    /**
     * Sends the chunk at the session's current offset, retrying failures after
     * the pauses in [retryDelaysMs]. Before each retry the server's status is
     * checked: a lost session comes back as Gone, a different offset as a Conflict.
     */
    private suspend fun putWithRetry(
        session: Session,
        file: File,
        size: Long,
        onProgress: (Long, Long) -> Unit,
    ): ChunkedUploadApi.ChunkAnswer {
        // Every try of this chunk resends from the same offset. Its length is recomputed each
        // time, so a shrink after a failure applies to the retry.
        val at = session.offset
        var cause: IOException? = null
        var attempt = 0
        var probe = false
        while (true) {
            if (probe) {
                if (!mayRetry()) {
                    log("gave up at=$at: the network gate closed")
                    // probe is only set after a failed try, so cause is never null here.
                    throw cause!!
                }
                // A failed status check does not stop the retry.
                var reached = true
                val status = try {
                    api.status(session.id)
                } catch (e: HostingEndedException) {
                    // Caught ahead of the IOException clause, so a hosting-ended reply ends the
                    // upload instead of counting as a failed status check.
                    throw e
                } catch (e: IOException) {
                    log("status failed ${TransferErrors.outcome(e)}")
                    reached = false
                    null
                }
                if (reached) {
                    // A null status means the server no longer has the session, so this try
                    // reports Gone.
                    if (status == null) return ChunkedUploadApi.ChunkAnswer.Gone
                    log("status server=${status.offset}")
                    // Only a different offset is a conflict. The same offset means the chunk did
                    // not land and is sent again.
                    if (status.offset != at) return ChunkedUploadApi.ChunkAnswer.Conflict(status.offset)
                }
                probe = false
            }
            when (val attempted = putOnce(session, file, at, size, onProgress)) {
                is Sent -> return attempted.answer
                is Failed -> cause = attempted.e
            }
            // attempt counts retries, not tries. With the five default pauses a chunk gets up to
            // six tries before the last failure is thrown.
            if (attempt >= retryDelaysMs.size || !mayRetry()) {
                log("gave up at=$at after ${attempt + 1} tries: ${TransferErrors.outcome(cause!!)}")
                throw cause
            }
            val delayMs = retryDelaysMs[attempt]
            log("retry ${attempt + 1}/${retryDelaysMs.size} at=$at after a pause of $delayMs ms")
            attempt++
            delay(delayMs)
            probe = true
        }
    }

    /**
     * One PUT of one chunk. Refusals (no space, too large, precondition,
     * hosting ended) are thrown; other I/O failures shrink the chunk size and
     * come back as [Failed]. A full-sized chunk that went through may grow it.
     */
    private fun putOnce(
        session: Session,
        file: File,
        at: Long,
        size: Long,
        onProgress: (Long, Long) -> Unit,
    ): Try {
        val len = ChunkRules.chunkLength(at, size, session.current)
        val startedAt = now()
        val reply = try {
            // Progress is reported from the chunk's start, so on a retry it falls back to that
            // offset.
            api.putChunk(session.id, at, file, len) { soFar ->
                onProgress(at + soFar, size)
            }
        } catch (e: IOException) {
            val elapsedMs = now() - startedAt
            when (e) {
                is NoSpaceException, is TooLargeException,
                is PreconditionFailedException, is HostingEndedException -> {
                    log("chunk at=$at len=$len ms=$elapsedMs refused: ${e.javaClass.simpleName}")
                    throw e
                }
                else -> {
                    log("chunk at=$at len=$len ms=$elapsedMs ${TransferErrors.outcome(e)}")
                    shrink(session)
                    return Failed(e)
                }
            }
        }
        val elapsedMs = now() - startedAt
        when (reply) {
            is ChunkedUploadApi.ChunkAnswer.Ok -> {
                log("chunk at=$at len=$len ms=$elapsedMs ok")
                // Only a full-sized chunk's time says anything about the chunk size. A shorter
                // last chunk would skew it.
                if (len == session.current) grow(session, elapsedMs)
            }
            is ChunkedUploadApi.ChunkAnswer.Conflict ->
                log("chunk at=$at len=$len ms=$elapsedMs 409 server=${reply.offset}")
            ChunkedUploadApi.ChunkAnswer.Gone ->
                log("chunk at=$at len=$len ms=$elapsedMs 404")
        }
        return Sent(reply)
    }

    /** Picks the next chunk size after a chunk that went through in [elapsedMs]. */
    private fun grow(session: Session, elapsedMs: Long) {
        val next = ChunkRules.nextChunkSize(
            session.current,
            elapsedMs,
            true,
            session.ceiling,
            sizing,
        )
        if (next != session.current) log("chunk size ${session.current} -> $next")
        session.current = next
    }

    /** Lowers the ceiling and the chunk size after a failed chunk. */
    private fun shrink(session: Session) {
        // The ceiling is lowered first so the next size is bounded by the new ceiling.
        session.ceiling = ChunkRules.ceilingAfterCut(session.ceiling, session.current, sizing)
        val next = ChunkRules.nextChunkSize(
            session.current,
            0L,
            false,
            session.ceiling,
            sizing,
        )
        if (next != session.current) log("chunk size ${session.current} -> $next")
        session.current = next
    }

    private fun finish(
        session: Session,
        key: String,
        target: String
    ): Boolean {
        // Gone and Mismatch return false so upload starts over. NoSpace and Precondition end the
        // upload by throwing.
        return when (val answer = api.complete(session.id)) {
            ChunkedUploadApi.Completion.Done -> {
                log("complete ${nameOf(target)}")
                store.clear(key)
                true
            }
            ChunkedUploadApi.Completion.Gone -> {
                log("complete 404 the upload is gone")
                store.clear(key)
                false
            }
            is ChunkedUploadApi.Completion.Mismatch -> {
                // Only the first 40 characters of the server's error are logged.
                log("complete 422 ${answer.error.take(40)}")
                store.clear(key)
                false
            }
            ChunkedUploadApi.Completion.NoSpace -> {
                log("complete 507 no space; the parts are dropped")
                // Aborted before throwing, so the server drops the parts already sent.
                abortQuietly(session.id)
                store.clear(key)
                throw NoSpaceException()
            }
            ChunkedUploadApi.Completion.Precondition -> {
                log("complete 412 changed on the server")
                abortQuietly(session.id)
                store.clear(key)
                throw PreconditionFailedException(target)
            }
        }
    }

    /** Drops the session so the next attempt starts anew. */
    private fun dropAndRetry(key: String, id: String) : Boolean {
        abortQuietly(id)
        store.clear(key)
        return false
    }

    /** Saves the session so the upload can be resumed. */
    private fun keep(
        key: String,
        target: String,
        size: Long,
        md5: String,
        session: Session,
    ) {
        store.save(
            ResumeState(
                key, session.id, target, size, md5,
                session.offset, session.max, session.expires,
                session.current,
            ),
        )
    }

    /** Aborts the session on the server, ignoring any failure. */
    private fun abortQuietly(id: String) {
        // Every failure is swallowed, not just I/O ones.
        runCatching { api.abort(id) }
    }

    private fun log(text: String) = Diagnostics.event(TAG, text)

    /** Outcome of one PUT. */
    private sealed interface Try

    private class Sent(val answer: ChunkedUploadApi.ChunkAnswer) : Try

    private class Failed(val e: IOException) : Try

    /** State of one upload session. */
    private class Session(
        val id: String,
        val max: Long,
        var offset: Long,
        var expires: Long,
        // Chunk size in use.
        var current: Long,
    ) {
        // Upper bound for the chunk size, lowered after failed chunks.
        var ceiling: Long = max
    }

    companion object {
        const val TAG = "upload"

        /** Pauses before each retry of a failed chunk. */
        val DEFAULT_RETRY_DELAYS_MS = listOf(2_000L, 5_000L, 15_000L, 30_000L, 60_000L)

        /** Last path segment of [target], for logs. */
        fun nameOf(target: String) = target.substringAfterLast('/')

        /** Hex MD5 of [file], read in 256 KiB blocks; stops when cancelled. */
        suspend fun md5Of(file: File): String {
            val ctx = coroutineContext
            val digest = MessageDigest.getInstance("MD5")
            // Buffer of 262144 bytes.
            val buf = ByteArray(256 * 1024)
            file.inputStream().use { input ->
                while (true) {
                    // Cancellation is checked before each block is read.
                    ctx.ensureActive()
                    val count = input.read(buf)
                    if (count < 0) break
                    digest.update(buf, 0, count)
                }
            }
            // Each of the 16 digest bytes becomes two lowercase hex digits, giving 32 characters.
            // A negative byte still prints two digits.
            return digest.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
