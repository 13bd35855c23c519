package com.quamevio.bastion.library.mobi

import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile

/**
 * Bounded, random-access reader for the Palm Database (PDB) container that wraps
 * MOBI, PalmDOC and PRC files.
 *
 * It never loads the whole file: records are read on demand via a
 * [RandomAccessFile], so a multi-hundred-megabyte book costs only the 8-byte
 * per-record offset table in memory.
 */
class PdbFile private constructor(
    private val raf: RandomAccessFile,
    val length: Long,
    val type: String,
    private val offsets: LongArray
) : Closeable {

    val recordCount: Int get() = offsets.size

    /** Byte size of record [index], or -1 if the index isn't addressable. */
    fun recordSize(index: Int): Long {
        if (index !in offsets.indices) return -1L
        // The last record runs to the end of the file; equal neighbouring offsets give size 0.
        return (if (index + 1 < offsets.size) offsets[index + 1] else length) - offsets[index]
    }

    /** Read a whole record. Throws [MobiFormatException] on a bad index or size. */
    fun record(index: Int, maxBytes: Int = MAX_RECORD_BYTES): ByteArray {
        val size = recordSize(index)
        if (size < 0L) throw MobiFormatException(MobiMessages.MALFORMED)
        // Checked before allocating, so a huge size claim never allocates, and the toInt below
        // stays within range.
        if (size > maxBytes) throw MobiFormatException(MobiMessages.MALFORMED)
        val buf = ByteArray(size.toInt())
        raf.seek(offsets[index])
        raf.readFully(buf)
        return buf
    }

    /** Read at most [count] leading bytes of a record (for magic-byte probes). */
    fun recordHead(index: Int, count: Int): ByteArray {
        val size = recordSize(index)
        // Unlike record(), an empty record or a bad index returns an empty array instead of
        // throwing.
        if (size <= 0L) return ByteArray(0)
        val n = minOf(size, count.toLong()).toInt()
        val buf = ByteArray(n)
        raf.seek(offsets[index])
        raf.readFully(buf)
        return buf
    }

    override fun close() = raf.close()

    companion object {
        const val MAX_RECORD_BYTES = 16 * 1024 * 1024 // hard cap per record
        private const val HEADER_SIZE = 78

        fun open(file: File): PdbFile {
            // A file shorter than the 78-byte header cannot hold the record count.
            if (!file.exists() || file.length() < HEADER_SIZE) {
                throw MobiFormatException(MobiMessages.TRUNCATED)
            }
            val raf = RandomAccessFile(file, "r")
            try {
                val length = raf.length()
                // Eight bytes from offset 60, so type holds the PDB type and creator codes
                // together.
                raf.seek(60)
                val typeBytes = ByteArray(8).also { raf.readFully(it) }
                val type = String(typeBytes, Charsets.ISO_8859_1)

                raf.seek(76)
                // Unsigned 16-bit count, so at most 65 535 records.
                val numRecords = raf.readUnsignedShort()
                if (numRecords < 1) throw MobiFormatException(MobiMessages.MALFORMED)
                // The table itself must fit inside the file.
                val tableEnd = HEADER_SIZE + numRecords.toLong() * 8
                // Example: 100 records need 78 + 800 = 878 bytes before any record data.
                if (tableEnd > length) throw MobiFormatException(MobiMessages.TRUNCATED)

                val tableBytes = ByteArray(numRecords * 8)
                raf.seek(HEADER_SIZE.toLong())
                raf.readFully(tableBytes)

                // Offsets must start after the table, never decrease, and stay inside the file.
                var prev = tableEnd
                val offsets = LongArray(numRecords) { i ->
                    val o = MobiBytes.u32(tableBytes, i * 8)
                    // Non-decreasing offsets keep every recordSize at zero or above, and no record
                    // can start inside the header or the table.
                    if (o < prev || o > length) throw MobiFormatException(MobiMessages.MALFORMED)
                    prev = o
                    o
                }
                return PdbFile(raf, length, type, offsets)
            } catch (e: Exception) {
                raf.close()
                throw e
            }
        }
    }
}
