package com.quamevio.bastion.sync.provisioning

import android.util.Base64
import com.quamevio.bastion.sync.backup.BackupCrypto
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/**
 * A provisioning bundle sealed under a passphrase, laid out as a backup is
 * ([com.quamevio.bastion.sync.backup.BackupContainer]):
 * [ magic "BSTNPB" ][ version (u8) ][ headerLen (u32 BE) ][ header = UTF-8 JSON ]
 * [ iv (12) ][ ctLen (u32 BE) ][ AES-256-GCM of the bundle's JSON, header as AAD ].
 * The header (creation time, source, KDF salt and iterations) reads without the passphrase.
 */
object ProvisioningCodec {

    private val MAGIC = "BSTNPB".toByteArray(Charsets.US_ASCII)
    private const val FORMAT_VERSION = 1
    private const val MAX_HEADER_BYTES = 64 * 1024

    /** Not a provisioning bundle, or one this build cannot read. */
    class ProvisioningFormatException(message: String) : Exception(message)

    /** What the plaintext header tells before the bundle is opened. */
    data class Info(val createdAt: Long, val sourceLabel: String)

    private class Parsed(val headerBytes: ByteArray, val header: JSONObject, val sealed: BackupCrypto.Sealed)

    fun hasMagic(bytes: ByteArray): Boolean =
        bytes.size > MAGIC.size && bytes.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)

    fun peek(bytes: ByteArray): Info = parse(bytes).header.let {
        Info(it.optLong("createdAt"), it.optString("sourceLabel"))
    }

    /** Throws [javax.crypto.AEADBadTagException] for a wrong passphrase or altered bytes. */
    fun open(bytes: ByteArray, passphrase: CharArray): ProvisioningBundle {
        val parsed = parse(bytes)
        val salt = Base64.decode(parsed.header.getString("salt"), Base64.NO_WRAP)
        val keys = BackupCrypto.derive(passphrase, salt, parsed.header.getInt("kdfIterations"))
        val plain = try {
            BackupCrypto.open(parsed.sealed, keys.kgcm, parsed.headerBytes)
        } finally {
            keys.zeroize()
        }
        return try {
            ProvisioningBundle.parse(String(plain, Charsets.UTF_8))
        } catch (e: JSONException) {
            throw ProvisioningFormatException("The bundle's contents could not be read")
        }
    }

    fun seal(bundle: ProvisioningBundle, passphrase: CharArray): ByteArray {
        val salt = BackupCrypto.newSalt()
        val header = JSONObject()
            .put("formatVersion", FORMAT_VERSION)
            .put("createdAt", bundle.createdAt)
            .put("sourceLabel", bundle.sourceLabel)
            .put("kdfIterations", BackupCrypto.PBKDF2_ITERATIONS)
            .put("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
            .toString().toByteArray(Charsets.UTF_8)
        val keys = BackupCrypto.derive(passphrase, salt, BackupCrypto.PBKDF2_ITERATIONS)
        val sealed = try {
            BackupCrypto.seal(bundle.toJson().toString().toByteArray(Charsets.UTF_8), keys.kgcm, header)
        } finally {
            keys.zeroize()
        }
        val out = ByteArrayOutputStream()
        DataOutputStream(out).use {
            it.write(MAGIC)
            it.writeByte(FORMAT_VERSION)
            it.writeInt(header.size)
            it.write(header)
            it.write(sealed.iv)
            it.writeInt(sealed.ciphertext.size)
            it.write(sealed.ciphertext)
        }
        return out.toByteArray()
    }

    private fun parse(bytes: ByteArray): Parsed {
        if (!hasMagic(bytes)) throw ProvisioningFormatException("Not a provisioning bundle")
        try {
            DataInputStream(ByteArrayInputStream(bytes, MAGIC.size, bytes.size - MAGIC.size)).use { input ->
                val version = input.readUnsignedByte()
                if (version != FORMAT_VERSION) {
                    throw ProvisioningFormatException("Unsupported bundle version $version (this build reads $FORMAT_VERSION)")
                }
                val headerLen = input.readInt()
                if (headerLen !in 1..MAX_HEADER_BYTES) throw ProvisioningFormatException("Corrupt bundle header")
                val headerBytes = ByteArray(headerLen).also { input.readFully(it) }
                val iv = ByteArray(12).also { input.readFully(it) }
                val len = input.readInt()
                if (len !in 1..input.available()) throw ProvisioningFormatException("Corrupt bundle body")
                val ct = ByteArray(len).also { input.readFully(it) }
                return Parsed(headerBytes, JSONObject(String(headerBytes, Charsets.UTF_8)), BackupCrypto.Sealed(iv, ct))
            }
        } catch (e: IOException) {
            throw ProvisioningFormatException("Truncated provisioning bundle")
        } catch (e: JSONException) {
            throw ProvisioningFormatException("Corrupt bundle header")
        }
    }
}
