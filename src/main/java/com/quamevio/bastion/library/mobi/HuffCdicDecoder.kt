/*
 * Expands MOBI text records compressed with HUFF/CDIC. The constructor turns the HUFF record into
 * a lookup keyed by a code's top byte plus min and max code tables per code length, and collects
 * every CDIC phrase into one indexed list. decompress reads codes bit by bit, maps each code to a
 * phrase and appends it to a capped output. Still-compressed phrases are expanded on first use and
 * stored back, so later calls reuse that work.
 */
package com.quamevio.bastion.library.mobi

import java.util.ArrayList

/**
 * Decodes MOBI records having the HUFF/CDIC compression.
 *
 * Decoding is depth-bounded and memory-bounded: a corrupt stream can reference a dictionary entry
 * that references another, so the stack depth and total output are capped to keep hostile input
 * from exhausting memory.
 */
class HuffCdicDecoder(huff: ByteArray, cdics: List<ByteArray>) {
    // First-level table: 256 big-endian 32-bit entries selected by the top 8 bits of the code.
    private val d1CodeLen = IntArray(256)
    private val d1Term = BooleanArray(256)
    private val d1MaxCode = LongArray(256)

    // Code tables indexed by code length (1..32).
    private val minCode = LongArray(33)
    private val maxCode = LongArray(33)

    private val phrases: Array<ByteArray>
    private val decoded: BooleanArray
    private val inProgress: BooleanArray

    init {
        if (MobiBytes.ascii(huff, 0, 4) != "HUFF" || MobiBytes.u32(huff, 4) != 24L) bad()
        val off1 = MobiBytes.u32(huff, 8)
        val off2 = MobiBytes.u32(huff, 12)
        // Rejects a HUFF record too short for the 256 four-byte first-level entries or the 32
        // eight-byte min/max pairs.
        if (off1 + 1024 > huff.size || off2 + 256 > huff.size) bad()

        for (i in 0 until 256) {
            val v = MobiBytes.u32(huff, off1.toInt() + i * 4)
            val codeLen = (v and 0x1FL).toInt()
            val term = (v and 0x80L) != 0L
            // The low 5 bits give the code length and bit 7 marks the length as final; a code of 8
            // bits or fewer is fixed by the top byte alone, so it must be final.
            if (codeLen == 0 || (codeLen <= 8 && !term)) bad()
            d1CodeLen[i] = codeLen
            d1Term[i] = term
            // The upper 24 bits hold the max code, left-aligned and padded with ones: 5 at length
            // 3 gives (6 shl 29) - 1 = 0xBFFFFFFF.
            d1MaxCode[i] = (((v ushr 8) + 1) shl (32 - codeLen)) - 1
        }
        maxCode[0] = 0xFFFFFFFFL

        for (codeLen in 1..32) {
            val mincodeFull = MobiBytes.u32(huff, off2.toInt() + (codeLen - 1) * 8)
            val maxcodeFull = MobiBytes.u32(huff, off2.toInt() + (codeLen - 1) * 8 + 4)
            minCode[codeLen] = mincodeFull shl (32 - codeLen)
            maxCode[codeLen] = ((maxcodeFull + 1) shl (32 - codeLen)) - 1
        }

        val slots = ArrayList<ByteArray>()
        val empty = ArrayList<Int>()
        for (cdic in cdics) {
            if (MobiBytes.ascii(cdic, 0, 4) != "CDIC" || MobiBytes.u32(cdic, 4) != 16L) bad()
            val phraseCount = MobiBytes.u32(cdic, 8)
            val bits = MobiBytes.u32(cdic, 12)
            if (phraseCount > MAX_PHRASES || bits > 16) bad()
            // phraseCount is the total across all CDIC records, so each record holds at most
            // 2^bits phrases and the last holds only the remainder: 5000 phrases at 12 bits gives
            // 4096, then 904.
            val count = minOf(1L shl bits.toInt(), phraseCount - slots.size).toInt()
            if (count < 0 || 16 + count * 2 > cdic.size) bad()
            for (i in 0 until count) {
                val off = MobiBytes.u16(cdic, 16 + i * 2)
                val entry = MobiBytes.u16(cdic, 16 + off)
                val payloadStart = 16 + off + 2
                // The low 15 bits give the payload length; a clear high bit means the payload is
                // itself HUFF-coded.
                val payloadEnd = payloadStart + (entry and 0x7FFF)
                if (payloadEnd > cdic.size) bad()
                slots += cdic.copyOfRange(payloadStart, payloadEnd)
                if (entry and 0x8000 == 0) empty += slots.size - 1 // dictionary-referencing phrase
            }
        }
        if (slots.isEmpty()) bad()
        phrases = slots.toTypedArray()
        decoded = BooleanArray(phrases.size) { true }
        for (i in empty) decoded[i] = false
        inProgress = BooleanArray(phrases.size)
    }

    fun decompress(data: ByteArray, maxOutput: Int): ByteArray {
        val out = Output(maxOutput)
        unpack(data, out, 0)
        return out.toByteArray()
    }

    private fun unpack(data: ByteArray, out: Output, depth: Int) {
        if (depth > MAX_DEPTH) bad()
        var bitsLeft = data.size.toLong() * 8
        // x is a 64-bit window, and each code is read from the 32 bits that sit n bits above its
        // bottom; bytes past the end read as zero.
        var x = readLong(data, 0)
        var n = 32
        var pos = 0
        var code = 0L
        while (true) {
            if (n <= 0) {
                pos += 4 // advance to the next 32 bits
                x = readLong(data, pos)
                n += 32
            }
            code = (x ushr n) and 0xFFFFFFFFL
            val dicCode = (code ushr 24).toInt()
            val term = d1Term[dicCode]
            var codeLen = d1CodeLen[dicCode]
            var maxcode = d1MaxCode[dicCode]
            if (!term) {
                // A non-final entry gives only a starting length, which grows until the code
                // reaches that length's minimum.
                while (codeLen <= 32 && code < minCode[codeLen]) codeLen++
                if (codeLen > 32) bad()
                maxcode = maxCode[codeLen]
            }
            n -= codeLen
            bitsLeft -= codeLen
            // Running out of bits ends the record, and the last partial code is dropped.
            if (bitsLeft < 0) return
            val diff = maxcode - code
            if (diff < 0) bad()
            // The distance below the max code gives the phrase index: at length 8, with max
            // 0xFFFFFFFF and code 0xFD123456, diff ushr 24 is 2.
            val r = diff ushr (32 - codeLen)
            if (r >= phrases.size) bad()
            val index = r.toInt()
            // A compressed phrase is expanded once, one level deeper and capped at 64 KiB, then
            // stored back so later codes copy it directly.
            if (!decoded[index]) {
                if (inProgress[index]) bad() // cyclic reference: corrupt stream
                inProgress[index] = true
                val sub = Output(MAX_PHRASE_BYTES)
                unpack(phrases[index], sub, depth + 1)
                phrases[index] = sub.toByteArray()
                decoded[index] = true
                inProgress[index] = false
            }
            out.write(phrases[index])
        }
    }

    private fun readLong(data: ByteArray, pos: Int): Long {
        var r = 0L
        for (i in 0 until 8) r = (r shl 8) or MobiBytes.u8(data, pos + i).toLong()
        return r
    }

    private class Output(private val limit: Int) {
        private var buf = ByteArray(minOf(limit, 8192))
        private var len = 0

        fun write(bytes: ByteArray) {
            // Once the total would pass the limit, it throws instead of truncating; the buffer
            // grows by doubling but never past the limit.
            if (len + bytes.size > limit) bad()
            if (len + bytes.size > buf.size) {
                buf = buf.copyOf(minOf(limit, maxOf(buf.size * 2, len + bytes.size)))
            }
            bytes.copyInto(buf, len)
            len += bytes.size
        }

        fun toByteArray(): ByteArray = buf.copyOf(len)
    }

    private companion object {
        const val MAX_DEPTH = 32
        const val MAX_PHRASES = 1L shl 20
        const val MAX_PHRASE_BYTES = 64 * 1024

        fun bad(): Nothing = throw MobiFormatException("Could not read this MOBI's compressed text")
    }
}
