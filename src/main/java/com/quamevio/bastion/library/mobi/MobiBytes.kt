package com.quamevio.bastion.library.mobi

/** Big-endian reads with bounds checks for the structured parsing in this package. */
internal object MobiBytes {
    /**
     * Out-of-range offsets read as 0 rather than throwing, so callers must check values they
     * derive.
     */
    fun u8(b: ByteArray, o: Int): Int = if (o < 0 || o >= b.size) 0 else b[o].toInt() and 0xff
    fun u16(b: ByteArray, o: Int): Int = (u8(b, o) shl 8) or u8(b, o + 1)
    fun u32(b: ByteArray, o: Int): Long =
        (u8(b, o).toLong() shl 24) or (u8(b, o + 1).toLong() shl 16) or (u8(b, o + 2).toLong() shl 8) or u8(b, o + 3).toLong()

    /**
     * Out of range gives an empty string; ISO-8859-1 maps each byte to one char.
     */
    fun ascii(b: ByteArray, o: Int, n: Int): String =
        if (o < 0 || o + n > b.size) "" else String(b, o, n, Charsets.ISO_8859_1)
}
