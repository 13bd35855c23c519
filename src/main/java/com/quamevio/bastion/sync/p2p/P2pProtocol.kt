package com.quamevio.bastion.sync.p2p

import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import org.json.JSONException
import org.json.JSONObject

/**
 * The framing both ends of a peer session speak over one socket: each command and each answer is
 * a header — a 4-byte big-endian length, then that many bytes of UTF-8 JSON — and a file body
 * follows its header as exactly the number of raw bytes the header declares.
 */
object P2pProtocol {

    /** Headers are small JSON objects (a directory listing at most); a larger length is garbage. */
    private const val MAX_HEADER_BYTES = 8 * 1024 * 1024

    /** Reads one header; a closed stream is an [EOFException], a malformed one an [IOException]. */
    fun readHeader(input: InputStream): JSONObject {
        val len = readInt(input)
        if (len !in 0..MAX_HEADER_BYTES) throw IOException("Bad header length $len")
        val bytes = ByteArray(len)
        readFully(input, bytes, len)
        return try {
            JSONObject(String(bytes, Charsets.UTF_8))
        } catch (e: JSONException) {
            throw IOException("Bad header: ${e.message}")
        }
    }

    /** Writes one header and flushes, so the peer sees it at once. */
    fun writeHeader(output: OutputStream, header: JSONObject) {
        val bytes = header.toString().toByteArray(Charsets.UTF_8)
        val n = bytes.size
        output.write(byteArrayOf((n ushr 24).toByte(), (n ushr 16).toByte(), (n ushr 8).toByte(), n.toByte()))
        output.write(bytes)
        output.flush()
    }

    /** Copies exactly [size] bytes; a stream that ends sooner is an [EOFException]. */
    fun copyExact(input: InputStream, output: OutputStream, size: Long, onProgress: ((Long, Long) -> Unit)? = null) {
        val buf = ByteArray(64 * 1024)
        var done = 0L
        while (done < size) {
            val n = input.read(buf, 0, minOf(buf.size.toLong(), size - done).toInt())
            if (n < 0) throw EOFException("Stream ended after $done of $size bytes")
            output.write(buf, 0, n)
            done += n
            onProgress?.invoke(done, size)
        }
        output.flush()
    }

    /** Reads and drops exactly [size] bytes, so the next header starts where it should. */
    fun drain(input: InputStream, size: Long) {
        val buf = ByteArray(64 * 1024)
        var left = size
        while (left > 0) {
            val n = input.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
            if (n < 0) throw EOFException("Stream ended with $left bytes still to drain")
            left -= n
        }
    }

    private fun readInt(input: InputStream): Int {
        val b = ByteArray(4)
        readFully(input, b, 4)
        return ((b[0].toInt() and 0xFF) shl 24) or ((b[1].toInt() and 0xFF) shl 16) or
            ((b[2].toInt() and 0xFF) shl 8) or (b[3].toInt() and 0xFF)
    }

    private fun readFully(input: InputStream, into: ByteArray, len: Int) {
        var off = 0
        while (off < len) {
            val n = input.read(into, off, len - off)
            if (n < 0) throw EOFException("Stream ended inside a header")
            off += n
        }
    }
}
