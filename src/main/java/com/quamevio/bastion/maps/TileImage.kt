package com.quamevio.bastion.maps

/**
 * Structural checks for raster tile bytes without a full pixel decoder.
 */
object TileImage {

    private val PNG_SIGNATURE = byteArrayOf(
        0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A,
    )

    /**
     * Parses width from PNG IHDR, or returns null if the bytes are not a PNG stream
     * or the width is not positive.
     */
    fun pngWidth(bytes: ByteArray?): Int? {
        // At least 24 bytes are required so the signature and every width byte read below (indices
        // up to 19) are in range.
        if (bytes == null || bytes.size < 24) return null
        for (i in PNG_SIGNATURE.indices) {
            if (bytes[i] != PNG_SIGNATURE[i]) return null
        }
        // Bytes 8..11 = IHDR length (13), 12..15 = "IHDR", 16..19 = width, 20..23 = height.
        val width = ((bytes[16].toInt() and 0xFF) shl 24) or
            ((bytes[17].toInt() and 0xFF) shl 16) or
            ((bytes[18].toInt() and 0xFF) shl 8) or
            (bytes[19].toInt() and 0xFF)
        // The width is read big-endian, e.g. bytes 00 00 01 00 give 256. A zero width, or a set
        // top bit that makes the Int negative, returns null.
        return width.takeIf { it > 0 }
    }
}
