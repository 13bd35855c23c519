package com.quamevio.bastion.library.mobi

import java.io.File

/**
 * Loads embedded images from a MOBI/AZW3 file on demand.
 *
 * Bytes are accepted ONLY as JPEG, PNG, GIF or BMP, detected from the DATA
 * RECORD's own magic bytes. Anything else is dropped. Images are read one at a
 * time, by name; the whole book is never held in memory.
 *
 * Image records are addressed by an entry name of the form `mobi-record:<n>`.
 */
object MobiImages {

    /** Hard cap on an embedded image record — bomb containment. */
    const val MAX_IMAGE_BYTES = 8 * 1024 * 1024

    const val ENTRY_PREFIX = "mobi-record:"

    enum class Type { JPEG, PNG, GIF, BMP }

    /** Identify an image by its first bytes. */
    fun detect(head: ByteArray): Type? = when {
        // Each check tests its own length first, so a short head never indexes out of range and
        // simply falls through to null.
        head.size >= 3 && head[0] == 0xFF.toByte() && head[1] == 0xD8.toByte() &&
            head[2] == 0xFF.toByte() -> Type.JPEG
        head.size >= 8 && MobiBytes.u32(head, 0) == 0x89504E47L &&
            MobiBytes.u32(head, 4) == 0x0D0A1A0AL -> Type.PNG
        head.size >= 6 && (MobiBytes.ascii(head, 0, 6) == "GIF87a" ||
            MobiBytes.ascii(head, 0, 6) == "GIF89a") -> Type.GIF
        head.size >= 2 && head[0] == 'B'.code.toByte() && head[1] == 'M'.code.toByte() ->
            Type.BMP
        else -> null
    }

    /** Entry name for a record index. */
    fun entryName(record: Int): String = "$ENTRY_PREFIX$record"

    /** Record index encoded in an entry name, or null if it isn't an image entry. */
    fun recordOf(entryName: String): Int? {
        if (!entryName.startsWith(ENTRY_PREFIX)) return null
        // A non-numeric or overflowing suffix, such as "mobi-record:x", yields null.
        return entryName.removePrefix(ENTRY_PREFIX).toIntOrNull()
    }

    /** The record's bytes if they carry a recognised image magic. Null on anything else. */
    fun read(filePath: String, entryName: String): ByteArray? {
        val record = recordOf(entryName) ?: return null
        return try {
            // The early return inside use still closes the file.
            PdbFile.open(File(filePath)).use { pdb ->
                if (record !in 1 until pdb.recordCount) return null
                val original = pdb.record(record, maxBytes = MAX_IMAGE_BYTES)
                if (detect(original) == null) null else original
            }
        } catch (_: Exception) {
            null
        }
    }

}
