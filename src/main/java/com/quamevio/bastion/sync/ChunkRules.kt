package com.quamevio.bastion.sync

/**
 * The chunked-upload decisions, as pure functions: where an upload begins, how
 * big each chunk goes, how it grows or shrinks to the line that carries it,
 * how long to wait for a server's answer, and which questions decide
 * whether a dropped upload may carry on where it stopped.
 *
 * No IO, no clock reads, no android.* — every decision takes its inputs by
 * value and hands back new ones.
 */
object ChunkRules {
    /**
     * How long to wait for a server's answer to one chunk: the floor and the
     * ceiling on the wait, and the throughput assumed for the slowest line.
     * Milliseconds, bytes per second.
     */
    const val ANSWER_WAIT_MIN_MS = 60_000L
    const val ANSWER_WAIT_MAX_MS = 600_000L
    /**
     * At 8 KiB/s, a 1 MiB chunk gets 1,048,576 × 1000 / 8192 = 128,000 ms. A 256 KiB chunk gives
     * 32,000 ms, which is raised to the 60,000 floor. The 600,000 cap fits an Int, so the toInt in
     * answerWaitMs never overflows.
     */
    const val SLOWEST_BYTES_PER_S = 8 * 1024L

    /**
     * The largest body taken to pass without chunks; a cut-off connection on
     * a bigger file, against a server that takes no chunks, counts as "too
     * large" ([cutOffMeansTooLarge]).
     */
    const val EDGE_LIMIT_BYTES = 100L shl 20 // 100 MiB

    /**
     * The smallest chunk the sizing goes down to (unless the maximum is
     * lower still).
     */
    const val MIN_CHUNK_BYTES = 256L shl 10 // 256 KiB — at the slowest line we measure for, one chunk takes half a minute

    /**
     * Where every upload starts when no size was kept; adjustment moves at
     * 2x/÷2 from there.
     */
    const val START_CHUNK_BYTES = 1L shl 20

    /**
     * How fast a chunk has to land, in milliseconds, before the size grows.
     */
    const val FAST_CHUNK_MS = 15_000L

    /** The adjustable knobs, one place to read them from. */
    data class Sizing(
        val start: Long = START_CHUNK_BYTES,
        val min: Long = MIN_CHUNK_BYTES,
        val fastMs: Long = FAST_CHUNK_MS,
    )

    /**
     * The resume question, answered purely: whether this push picks up where
     * the last one left off.
     */
    sealed interface Resume {
        /** No intent on file: we upload from zero. */
        data object Fresh : Resume

        /** An intent for the same length and the same MD5, not yet expired — ask the server where it got to. */
        data class Check(val id: String) : Resume

        /** An intent on file but for other bytes, or expired: start over. */
        data class StartOver(val id: String) : Resume
    }

    /**
     * The chunk size the very first chunk of an upload goes out at: the size
     * kept from the last push when there is one, else [Sizing.start], never
     * above [max] and never below the [Sizing.min] floor (or [max] when that
     * is lower).
     */
    fun firstChunkSize(kept: Long, max: Long, sizing: Sizing = Sizing()): Long =
        (if (kept > 0) kept else sizing.start).coerceIn(minOf(sizing.min, max), max)

    /**
     * The wait for one chunk's answer, derived from its length at the
     * slowest line we measure for, held between [ANSWER_WAIT_MIN_MS] and
     * [ANSWER_WAIT_MAX_MS].
     */
    fun answerWaitMs(bytes: Long): Int =
        (bytes.coerceAtLeast(0) * 1000 / SLOWEST_BYTES_PER_S)
            .coerceIn(ANSWER_WAIT_MIN_MS, ANSWER_WAIT_MAX_MS).toInt()

    /**
     * The next chunk's size, by how the last one went. A chunk that didn't
     * land halves; one that landed faster than [Sizing.fastMs] doubles; one
     * that landed slower leaves the size alone. Either way, clamp to [max],
     * floored at [Sizing.min] (or [max] when that is lower).
     */
    fun nextChunkSize(
        current: Long,
        tookMs: Long,
        landed: Boolean,
        max: Long,
        sizing: Sizing = Sizing(),
    ): Long = when {
        // A chunk that didn't land halves the size: 1 MiB drops to 512 KiB, then to 256 KiB, where
        // the floor holds it. When max is below min, the range collapses to max alone.
        !landed -> current / 2
        // The chunk must be strictly faster than fastMs to double, so a chunk taking exactly
        // 15,000 ms keeps its size.
        tookMs < sizing.fastMs -> current * 2
        else -> current
    }.coerceIn(minOf(sizing.min, max), max)

    /**
     * The ceiling after a cut: half the current size, never above the old
     * [ceiling], and never below [Sizing.min] (or the ceiling when that is
     * lower).
     */
    fun ceilingAfterCut(
        ceiling: Long,
        current: Long,
        sizing: Sizing = Sizing(),
    ): Long = minOf(ceiling, current / 2).coerceAtLeast(minOf(sizing.min, ceiling))

    /**
     * The chunk size a resumed upload continues with: [now] when it is
     * positive and smaller than the [saved] size, else [saved].
     */
    fun resumedChunkSize(saved: Long, now: Long?): Long =
        if (now != null && now in 1 until saved) now else saved

    /**
     * Whether to upload in chunks at all: the server must offer
     * "chunked-upload", name a positive chunk size, and the file must be
     * bigger than one chunk (or than [START_CHUNK_BYTES] when that is lower).
     */
    fun useChunks(caps: Set<String>, chunkSize: Long?, length: Long): Boolean =
        "chunked-upload" in caps && chunkSize != null && chunkSize > 0 &&
            length > minOf(START_CHUNK_BYTES, chunkSize)

    /**
     * Whether a cut-off connection means the body was too large: the server
     * takes no chunks and the file is over [EDGE_LIMIT_BYTES].
     */
    fun cutOffMeansTooLarge(length: Long, serverTakesChunks: Boolean): Boolean =
        !serverTakesChunks && length > EDGE_LIMIT_BYTES

    /** The length of the chunk at [offset], on a [length]-byte file cut into [chunkSize]s. */
    fun chunkLength(offset: Long, length: Long, chunkSize: Long): Long =
        (length - offset).coerceIn(0, chunkSize)

    /**
     * The wire plan: `(offset, length)` pairs covering the bytes from [from]
     * to [length] in [chunkSize] pieces, the tail as long as it is. Empty for
     * an empty file.
     */
    fun plan(length: Long, chunkSize: Long, from: Long = 0): List<Pair<Long, Long>> {
        val list = ArrayList<Pair<Long, Long>>()
        var offset = from
        // Each pass moves the offset by the piece just planned, so chunkSize has to be positive
        // for the loop to end. For example, 2.5 MiB at 1 MiB gives (0, 1M), (1M, 1M), (2M, 0.5M).
        // A from at or past length gives an empty list.
        while (offset < length) {
            val chunkLength = chunkLength(offset, length, chunkSize)
            list.add(offset to chunkLength)
            offset += chunkLength
        }
        return list
    }

    /**
     * Where resuming starts: the server's offset when its status is for the
     * same length and the offset lies within the file, or null to start over.
     */
    fun resumeAt(status: ChunkedUploadApi.Status?, size: Long): Long? =
        status?.takeIf { it.length == size && it.offset in 0..size }?.offset

    /**
     * Decides the Resume case from the kept intent. Both StartOver outcomes carry the old id.
     */
    fun resume(
        saved: ResumeState?,
        size: Long,
        md5: String,
        now: Long,
    ): Resume = when {
        saved == null -> Resume.Fresh
        // Checked before expiry, so a changed file starts over whatever its deadline. The MD5
        // compare ignores case, so the same hex in upper or lower case still matches.
        saved.size != size || !saved.md5.equals(md5, ignoreCase = true)
        -> Resume.StartOver(saved.id)
        // Expiry is inclusive: now equal to expires already counts as expired. now must be on the
        // same scale as the saved expires.
        now >= saved.expires -> Resume.StartOver(saved.id)
        else -> Resume.Check(saved.id)
    }
}
