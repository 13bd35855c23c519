package com.quamevio.bastion.library.mobi

import java.nio.charset.Charset

/**
 * Record 0 of a MOBI book: the PalmDOC header (compression, text record count,
 * encryption), the MOBI header after it and the EXTH block when present. Fields the
 * header is too short to hold keep their defaults.
 */
class MobiHeader private constructor(
    val compression: Int,
    val textRecordCount: Int,
    val encryption: Int,
    val encoding: Int,
    val version: Int,
    val title: String,
    val firstImageIndex: Int,
    val huffRecordOffset: Int,
    val huffRecordCount: Int,
    val extraDataFlags: Int,
    /** Record index where the KF8 part of a combined file starts, or -1. */
    val kf8Boundary: Int,
) {
    /** A KF8 (AZW3) book without a MOBI 7 part. */
    val isKf8Only: Boolean get() = version >= 8 && kf8Boundary <= 0

    companion object {
        private const val MOBI_START = 16
        private const val EXTH_KF8_BOUNDARY = 121
        private const val EXTH_UPDATED_TITLE = 503

        fun parse(record0: ByteArray): MobiHeader {
            val b = record0
            if (b.size < MOBI_START) throw MobiFormatException(MobiMessages.TRUNCATED)
            val compression = MobiBytes.u16(b, 0)
            val textRecords = MobiBytes.u16(b, 8)
            val encryption = MobiBytes.u16(b, 12)
            val hasMobi = MobiBytes.ascii(b, MOBI_START, 4) == "MOBI"
            val headerLength = if (hasMobi) MobiBytes.u32(b, MOBI_START + 4).toInt() else 0
            // A field counts only when the declared header length covers it.
            fun field(offset: Int, default: Int): Int =
                if (hasMobi && offset + 4 <= MOBI_START + headerLength && offset + 4 <= b.size) {
                    MobiBytes.u32(b, offset).let { if (it == 0xFFFFFFFFL) -1 else it.toInt() }
                } else default
            val encoding = field(28, 1252)
            val version = field(36, 0)
            val nameOffset = field(84, 0)
            val nameLength = field(88, 0)
            val charset = charsetFor(encoding) ?: Charsets.ISO_8859_1
            var title = if (nameOffset > 0 && nameLength > 0 && nameOffset + nameLength <= b.size) {
                String(b, nameOffset, nameLength, charset).trim()
            } else ""
            val extraFlags =
                if (hasMobi && version >= 5 && headerLength >= 0xE4 && b.size >= 0xF4) MobiBytes.u16(b, 0xF2) else 0

            var kf8Boundary = -1
            val exthFlags = field(128, 0)
            val exth = MOBI_START + headerLength
            if (hasMobi && exthFlags and 0x40 != 0 && MobiBytes.ascii(b, exth, 4) == "EXTH") {
                val count = MobiBytes.u32(b, exth + 8)
                var at = exth + 12
                var i = 0L
                while (i < count && at + 8 <= b.size) {
                    val type = MobiBytes.u32(b, at).toInt()
                    val len = MobiBytes.u32(b, at + 4).toInt()
                    if (len < 8 || at + len > b.size) break
                    when (type) {
                        EXTH_KF8_BOUNDARY -> if (len >= 12) {
                            MobiBytes.u32(b, at + 8).let { if (it != 0xFFFFFFFFL) kf8Boundary = it.toInt() }
                        }
                        EXTH_UPDATED_TITLE -> if (title.isEmpty()) title = String(b, at + 8, len - 8, charset).trim()
                    }
                    at += len
                    i++
                }
            }
            return MobiHeader(
                compression = compression,
                textRecordCount = textRecords,
                encryption = encryption,
                encoding = encoding,
                version = version,
                title = title,
                firstImageIndex = field(108, -1),
                huffRecordOffset = field(112, 0),
                huffRecordCount = field(116, 0),
                extraDataFlags = extraFlags,
                kf8Boundary = kf8Boundary,
            )
        }

        /** The text charset for a MOBI encoding code; null for codes the format does not define. */
        fun charsetFor(encoding: Int): Charset? = when (encoding) {
            65001 -> Charsets.UTF_8
            1252 -> Charset.forName("windows-1252")
            else -> null
        }
    }
}
