/*
 * Writes and reads an encrypted backup file: a magic marker and version byte, a length-prefixed
 * JSON header, then two sealed segments, database first and preferences second, each stored as IV,
 * big-endian length and ciphertext. write and read must keep exactly the same field order, because
 * nothing in the stream marks where one field ends except the length prefixes. read checks the
 * magic and version before anything else, then bounds every length before allocating a buffer for
 * it. Segments pass through as BackupCrypto.Sealed and are never decrypted here.
 */
package com.quamevio.bastion.sync.backup

import android.util.Base64
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlin.text.Charsets
import org.json.JSONObject

/**
 * Backup file binary layout:
 * [ magic "BSTNBK" (6 bytes) ]
 * [ fileFormatVersion (u8) ]
 * [ headerLen (u32 BE) ] [ headerBytes = UTF-8 JSON ]   // salt + metadata, in plaintext
 * [ dbIv (12) ]  [ dbCtLen (u32 BE) ]  [ dbCiphertext+tag ]
 * [ prefIv (12) ][ prefCtLen (u32 BE) ][ prefCiphertext+tag ]
 */
object BackupContainer {

    private val MAGIC = "BSTNBK".toByteArray(Charsets.US_ASCII)
    const val FORMAT_VERSION = 1
    private const val GCM_IV_BYTES = 12
    /**
     * These bounds stop a corrupt length from allocating a huge buffer. A header length of 70000
     * fails the require with IllegalArgumentException, not BackupFormatException.
     */
    private const val MAX_HEADER_BYTES = 64 * 1024        // sanity bound
    private const val MAX_SEGMENT_BYTES = 512 * 1024 * 1024 // sanity bound

    /** Thrown when the file is not a BASTION backup or uses an unsupported format version. */
    class BackupFormatException(msg: String) : Exception(msg)

    class Header(
        val createdAt: Long,
        val appVersionName: String,
        val appVersionCode: Long,
        val schemaVersion: Int,
        val kdfIterations: Int,
        val salt: ByteArray,
    ) {
        /**
         * formatVersion and kdfAlgo are written here but fromBytes never reads them back.
         */
        fun toBytes(): ByteArray {
            val o = JSONObject()
            o.put("formatVersion", FORMAT_VERSION)
            o.put("createdAt", createdAt)
            o.put("appVersionName", appVersionName)
            o.put("appVersionCode", appVersionCode)
            o.put("schemaVersion", schemaVersion)
            o.put("kdfAlgo", "PBKDF2WithHmacSHA256")
            o.put("kdfIterations", kdfIterations)
            o.put("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
            return o.toString().toByteArray(Charsets.UTF_8)
        }

        companion object {
            fun fromBytes(bytes: ByteArray): Header {
                val o = JSONObject(String(bytes, Charsets.UTF_8))
                // A missing createdAt, schemaVersion, kdfIterations or salt makes JSONObject throw
                // JSONException. A missing appVersionName or appVersionCode silently falls back to
                // the opt defaults.
                return Header(
                    createdAt = o.getLong("createdAt"),
                    appVersionName = o.optString("appVersionName"),
                    appVersionCode = o.optLong("appVersionCode"),
                    schemaVersion = o.getInt("schemaVersion"),
                    kdfIterations = o.getInt("kdfIterations"),
                    salt = Base64.decode(o.getString("salt"), Base64.NO_WRAP),
                )
            }
        }
    }

    /**
     * Keeps the raw header bytes because re-serializing the Header would not reproduce them:
     * toBytes adds fields and may order keys differently.
     */
    class Parsed(
        val headerBytes: ByteArray,   // exactly as on disk
        val header: Header,
        val dbSegment: BackupCrypto.Sealed,
        val prefsSegment: BackupCrypto.Sealed,
    )

    fun write(target: File, headerBytes: ByteArray, dbSegment: BackupCrypto.Sealed, prefsSegment: BackupCrypto.Sealed) {
        DataOutputStream(FileOutputStream(target).buffered()).use { out ->
            out.write(MAGIC)
            // writeByte stores only the low 8 bits, which matches readUnsignedByte in read.
            out.writeByte(FORMAT_VERSION)
            out.writeInt(headerBytes.size)
            out.write(headerBytes)
            writeSegment(out, dbSegment)
            writeSegment(out, prefsSegment)
            out.flush()
        }
    }

    fun read(source: File): Parsed {
        DataInputStream(source.inputStream().buffered()).use { input ->
            val magic = ByteArray(MAGIC.size)
            // readFully throws EOFException if the file ends early. This applies to each
            // fixed-size read below as well.
            input.readFully(magic)
            if (!magic.contentEquals(MAGIC)) throw BackupFormatException("Not a BASTION backup file")
            val version = input.readUnsignedByte()
            if (version != FORMAT_VERSION) {
                throw BackupFormatException("Unsupported backup format version $version (this build reads $FORMAT_VERSION)")
            }
            val headerLen = input.readInt()
            require(headerLen in 1..MAX_HEADER_BYTES) { "Corrupt header length" }
            val headerBytes = ByteArray(headerLen).also { input.readFully(it) }
            val header = Header.fromBytes(headerBytes)
            val db = readSegment(input)
            val pref = readSegment(input)
            return Parsed(headerBytes, header, db, pref)
        }
    }

    private fun writeSegment(out: DataOutputStream, seg: BackupCrypto.Sealed) {
        // The IV has no length prefix, so it must be exactly 12 bytes for readSegment to stay
        // aligned.
        out.write(seg.iv)
        out.writeInt(seg.ciphertext.size)
        out.write(seg.ciphertext)
    }

    private fun readSegment(input: DataInputStream): BackupCrypto.Sealed {
        val iv = ByteArray(GCM_IV_BYTES).also { input.readFully(it) }
        val len = input.readInt()
        // An empty segment is rejected because GCM output always carries the authentication tag,
        // so a valid ciphertext is never zero bytes.
        require(len in 1..MAX_SEGMENT_BYTES) { "Corrupt segment length" }
        val ct = ByteArray(len).also { input.readFully(it) }
        return BackupCrypto.Sealed(iv, ct)
    }
}
