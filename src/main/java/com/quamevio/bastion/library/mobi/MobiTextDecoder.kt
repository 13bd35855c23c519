package com.quamevio.bastion.library.mobi

/**
 * Decompresses a MOBI/PDB text-record range to raw bytes (UTF-8/CP1252 text, or
 * an HTML superset), record by record, within a wall-clock budget and a
 * decompressed-size cap.
 */
object MobiTextDecoder {

    /** Decompressed-byte cap — generous for text; bomb containment. */
    const val MAX_TEXT_BYTES = 20 * 1024 * 1024

    /** Per-decompressed-record cap so a bad record can't eat the budget. */
    private const val MAX_RECORD_OUTPUT = 256 * 1024

    /** Wall-clock budget for decoding. */
    const val TIME_BUDGET_MS = 20_000L

    /**
     * Decode the full text range. `compression` selects the decoder; running
     * past the time budget throws [MobiFormatException]. Output beyond
     * [MAX_TEXT_BYTES] is cut off.
     */
    fun decode(
        pdb: PdbFile,
        header: MobiHeader,
        timeBudgetMs: Long = TIME_BUDGET_MS
    ): ByteArray {
        // Checked once per record, so a single slow record can run past the budget by its own
        // decode time. Example: 20_000 ms is 20_000_000_000 ns.
        val deadline = System.nanoTime() + timeBudgetMs * 1_000_000L

        // 17480 ("DH") selects HUFF/CDIC compression.
        val huffDecoder =
            if (header.compression == 17480) huffDecoder(pdb, header)
            else null

        // For a KF8-combined file, only the MOBI7 region is decoded here.
        val lastTextRecord =
            minOf(header.textRecordCount, pdb.recordCount - 1).let {
                // Text stops two records before the KF8 boundary; e.g. boundary 50 caps the range
                // at record 48.
                if (header.kf8Boundary > 1) minOf(it, header.kf8Boundary - 2) else it
            }
        // No text records, or a boundary of 2, gives empty output instead of an error.
        if (lastTextRecord < 1) return ByteArray(0)

        // Starts at about 4 KiB per record, kept between 4 KiB and 1 MiB; e.g. 10 records start at
        // 40 960 bytes.
        val out = Growable(minOf(1024 * 1024, maxOf(4096, lastTextRecord * 4096)))
        for (i in 1..lastTextRecord) {
            if (System.nanoTime() > deadline) throw MobiFormatException(MobiMessages.MALFORMED)
            // Trailing entries are removed before decompression; otherwise the decoders would read
            // them as compressed data.
            var bytes = stripTrailingEntries(pdb.record(i, MAX_RECORD_OUTPUT), header.extraDataFlags)
            when (header.compression) {
                1 -> {} // stored uncompressed
                2 -> bytes = palmDocDecompress(bytes, MAX_RECORD_OUTPUT)
                else -> bytes = huffDecoder!!.decompress(bytes, MAX_RECORD_OUTPUT)
            }
            // The last chunk is cut to fill MAX_TEXT_BYTES exactly, and decoding stops without an
            // error.
            if (out.size + bytes.size > MAX_TEXT_BYTES) {
                out.write(bytes, minOf(bytes.size, MAX_TEXT_BYTES - out.size))
                return out.toByteArray()
            }
            out.write(bytes, bytes.size)
        }
        return out.toByteArray()
    }

    /** Builds the HUFF/CDIC decoder from the HUFF record and the CDIC records after it. */
    private fun huffDecoder(pdb: PdbFile, header: MobiHeader): HuffCdicDecoder {
        val huffRec = header.huffRecordOffset
        val huffCount = header.huffRecordCount
        // Requires the HUFF record plus at least one CDIC record, all inside the file.
        if (huffRec < 1 || huffCount < 2 || huffRec + huffCount > pdb.recordCount) {
            throw MobiFormatException(MobiMessages.MALFORMED)
        }
        return HuffCdicDecoder(
            pdb.record(huffRec, 1024 * 1024),
            (huffRec + 1 until huffRec + huffCount)
                .map { pdb.record(it, 1024 * 1024) }
        )
    }

    /** Strip each enabled trailing entry. Bits above bit 0 of the extra-data
     *  flags mark backward-sized entries; bit 0 marks the multibyte entry. */
    fun stripTrailingEntries(data: ByteArray, extraDataFlags: Int): ByteArray {
        var end = data.size
        // Only the low 16 bits count; e.g. flags 0x3 strips one backward-sized entry, then the
        // multibyte entry.
        var flags = (extraDataFlags and 0xFFFF) ushr 1 // bit 0 handled separately
        while (flags != 0) {
            if ((flags and 1) == 1) {
                if (end <= 0) return ByteArray(0)
                // Each entry is removed from the current end, starting with flag bit 1.
                end -= backwardEncodedSize(data, end)
            }
            flags = flags ushr 1
        }
        if ((extraDataFlags and 0x1) == 1) {
            if (end <= 0) return ByteArray(0)
            // The low two bits of the last byte give the entry length minus one; e.g. 0x02 removes
            // 3 bytes.
            end -= (data[end - 1].toInt() and 0x3) + 1
        }
        // A size claim larger than the data leaves end at zero or below; that yields an empty
        // record instead of throwing.
        if (end <= 0) return ByteArray(0)
        return if (end == data.size) data else data.copyOf(end)
    }

    /** Size encoded at the END of an entry (backwards-variable-int). */
    private fun backwardEncodedSize(data: ByteArray, end: Int): Int {
        var value = 0
        var shift = 0
        var i = end
        while (i > 0) {
            val b = data[i - 1].toInt() and 0xFF
            // The last byte is the least significant; e.g. trailing bytes 0x81 0x05 give 5 + (1
            // shl 7) = 133.
            value = value or ((b and 0x7F) shl shift)
            shift += 7
            i--
            if (b and 0x80 != 0 || shift >= 28) break
        }
        return value
    }

    /** Standard PalmDOC LZ77. Truncated input stops cleanly; output is capped. */
    fun palmDocDecompress(data: ByteArray, maxOutput: Int): ByteArray {
        val out = Growable(minOf(maxOutput, data.size * 2 + 16))
        var i = 0
        while (i < data.size) {
            val c = data[i].toInt() and 0xFF
            when {
                c == 0 || c in 9..0x7F -> out.put(c, maxOutput)
                c in 1..8 -> {
                    for (k in 1..c) {
                        // A literal run that reaches past the input end copies only the bytes that
                        // exist.
                        if (i + k < data.size) out.put(data[i + k].toInt(), maxOutput)
                    }
                    i += c
                }
                c in 0x80..0xBF -> {
                    if (i + 1 >= data.size) break
                    // Two-byte back-reference with an 11-bit distance and a length of 3..10; e.g.
                    // 0x80 0x29 gives distance 5 and length 4.
                    val two = (c shl 8) or (data[i + 1].toInt() and 0xFF)
                    val distance = (two shr 3) and 0x7FF
                    val length = (two and 0x7) + 3
                    for (k in 0 until length) {
                        val pos = out.size - distance
                        // A distance of 0, or one reaching before the output start, writes zero
                        // bytes instead of failing.
                        out.put(if (distance > 0 && pos >= 0) out.get(pos) else 0, maxOutput)
                    }
                    i++
                }
                else -> { // 0xC0..0xFF: space + (char xor 0x80)
                    out.put(0x20, maxOutput)
                    out.put(c xor 0x80, maxOutput)
                }
            }
            i++
        }
        return out.toByteArray()
    }

    /** Growable byte buffer; [put] refuses to grow past its given limit. */
    class Growable(initial: Int) {
        private var buf = ByteArray(maxOf(16, initial))
        var size = 0
            private set

        fun get(i: Int): Int = buf[i].toInt() and 0xFF

        fun put(b: Int, limit: Int) {
            // Throws instead of truncating, so one record that expands past its limit fails the
            // whole decode.
            if (size >= limit) throw MobiFormatException(MobiMessages.MALFORMED)
            if (size == buf.size) buf = java.util.Arrays.copyOf(buf, buf.size * 2)
            buf[size++] = b.toByte()
        }

        /** Append the first [count] bytes of [bytes]; the caller enforces any cap. */
        fun write(bytes: ByteArray, count: Int) {
            if (size + count > buf.size) {
                // Grows to at least the exact need, so a large chunk costs a single resize.
                buf = java.util.Arrays.copyOf(buf, maxOf(buf.size * 2, size + count))
            }
            System.arraycopy(bytes, 0, buf, size, count)
            size += count
        }

        fun toByteArray(): ByteArray = java.util.Arrays.copyOf(buf, size)
    }
}
