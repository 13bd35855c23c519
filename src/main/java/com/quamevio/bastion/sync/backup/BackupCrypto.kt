package com.quamevio.bastion.sync.backup

import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets

/**
 * Crypto primitives for encrypted backups.
 *
 *  - KDF: PBKDF2withHmacSHA256(passphrase, salt, iterations, 512 bits).
 *  - The 512 derived bits are split: first 256 bits = DB_passphrase,
 *    last 256 bits = K_gcm (AES-256-GCM key).
 *
 * NOTE on GCM tag: the Cipher output of doFinal() already has the GCM auth tag
 * appended. We write [iv | ciphertextLen | ciphertext+tag] and, on decrypt, read
 * ciphertext+tag back exactly — so we never need to split the tag out manually.
 */
object BackupCrypto {

    private const val PBKDF2_ALGO = "PBKDF2WithHmacSHA256"
    private const val GCM_TRANSFORMATION = "AES/GCM/NoPadding"
    private const val DERIVED_BYTES = 64      // 512 bits → key halves (256 each)
    private const val GCM_TAG_BITS = 128      // 128-bit auth tag
    private const val GCM_IV_BYTES = 12

    const val PBKDF2_ITERATIONS = 210_000
    const val SALT_BYTES = 16

    /** Result of running the KDF: key material split into the two keys. */
    class DerivedKeys(
        /** ASCII bytes of Base64(DB_passphrase). */
        val kdbPassphrase: ByteArray,
        /** AES-256-GCM key. */
        val kgcm: SecretKeySpec,
    ) {
        /** Best-effort wipe of the passphrase bytes. */
        fun zeroize() = kdbPassphrase.fill(0)
    }

    class Sealed(val iv: ByteArray, val ciphertext: ByteArray)

    fun newSalt(): ByteArray = ByteArray(SALT_BYTES).also { SecureRandom().nextBytes(it) }

    /**
     * Derive both keys from the user passphrase. The PBEKeySpec's copy of the
     * passphrase is cleared once the KDF has run.
     */
    fun derive(passphrase: CharArray, salt: ByteArray, iterations: Int): DerivedKeys {
        val spec = PBEKeySpec(passphrase, salt, iterations, DERIVED_BYTES * 8)
        val raw = try {
            SecretKeyFactory.getInstance(PBKDF2_ALGO).generateSecret(spec).encoded
        } finally {
            // This clears only the spec's internal copy; the caller's passphrase array is left
            // unchanged.
            spec.clearPassword()
        }
        try {
            // Bytes 0..31 become the DB passphrase and bytes 32..63 the AES-256 key, so 64 derived
            // bytes are required.
            val dbPass = raw.copyOfRange(0, 32)        // DB_passphrase = first 256 bits
            val kgcm = SecretKeySpec(raw.copyOfRange(32, 64), "AES")
            // 32 bytes in Base64 without wrapping is 44 ASCII characters, one of them '=' padding.
            val passphraseAscii = Base64.encodeToString(dbPass, Base64.NO_WRAP)
                .toByteArray(Charsets.US_ASCII)
            dbPass.fill(0)
            return DerivedKeys(passphraseAscii, kgcm)
        } finally {
            // SecretKeySpec keeps its own copy of the key bytes, so zeroing raw here does not
            // affect kgcm.
            raw.fill(0)
        }
    }

    /** AES/GCM encrypt. [aad] is authenticated but not encrypted. */
    fun seal(plaintext: ByteArray, kgcm: SecretKeySpec, aad: ByteArray): Sealed {
        // A fresh random IV on every call; reusing an IV under the same key would break GCM
        // confidentiality.
        val iv = ByteArray(GCM_IV_BYTES).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(GCM_TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, kgcm, GCMParameterSpec(GCM_TAG_BITS, iv))
        // The AAD must be byte-identical on seal and open, or open throws AEADBadTagException.
        cipher.updateAAD(aad)
        // doFinal output is the plaintext length plus a 16-byte tag, e.g. 100 bytes in gives 116
        // bytes out.
        return Sealed(iv, cipher.doFinal(plaintext))
    }

    /** AES/GCM decrypt + tag-verify. Throws [BadPaddingException]/[AEADBadTagException] on tamper. */
    fun open(sealed: Sealed, kgcm: SecretKeySpec, aad: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(GCM_TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, kgcm, GCMParameterSpec(GCM_TAG_BITS, sealed.iv))
        cipher.updateAAD(aad)
        return cipher.doFinal(sealed.ciphertext)
    }
}
