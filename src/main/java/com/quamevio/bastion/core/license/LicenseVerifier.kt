package com.quamevio.bastion.core.license

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Offline verifier for enterprise-license codes.
 *
 * A code is `payloadB64 "." sigB64` (base64url). The signature is RSA-PKCS1v15/SHA-256 and covers the
 * raw payload bytes; the public key is the standard X.509 `SubjectPublicKeyInfo`, base64, defaulting to
 * [EMBEDDED_PUBLIC_KEY].
 *
 * [verify] reports failures as [Result.Invalid] instead of throwing: a malformed / altered / wrong-key
 * code yields [Result.Invalid], and an expired code (when not `allowExpired`) yields `Invalid(EXPIRED)`.
 * The token's unit id is not checked here.
 */
class LicenseVerifier(publicKeyB64: String = EMBEDDED_PUBLIC_KEY) {

    /**
     * Decoded once, with the standard (not url) alphabet. A bad key string makes the constructor
     * throw rather than verify.
     */
    private val publicKey: PublicKey = run {
        val der = Base64.getDecoder().decode(publicKeyB64.trim())
        KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der))
    }

    /**
     * Verify [code] offline.
     *
     * @param nowMs check expiry against this time (defaults to the device clock).
     * @param allowExpired return a `Valid` token even when expired (still rejects a bad signature /
     *  unsupported version).
     */
    fun verify(code: String, nowMs: Long = System.currentTimeMillis(), allowExpired: Boolean = false): Result {
        val dot = code.indexOf('.')
        // Both parts must be non-empty. A second '.' lands in the signature part and fails
        // base64url decoding as MALFORMED.
        if (dot <= 0 || dot == code.length - 1) return Result.Invalid(Reason.MALFORMED)
        val decoder = Base64.getUrlDecoder()
        val payload: ByteArray
        val sig: ByteArray
        try {
            payload = decoder.decode(code.substring(0, dot))
            sig = decoder.decode(code.substring(dot + 1))
        } catch (_: IllegalArgumentException) {
            return Result.Invalid(Reason.MALFORMED)
        }

        // Any exception from the signature engine, such as a signature of the wrong length, counts
        // as BAD_SIGNATURE.
        val signatureOk = try {
            Signature.getInstance("SHA256withRSA").run {
                initVerify(publicKey)
                update(payload)
                verify(sig)
            }
        } catch (_: Exception) {
            false
        }
        if (!signatureOk) return Result.Invalid(Reason.BAD_SIGNATURE)

        // The payload is parsed only after its signature passes. A signed but unparsable payload
        // reports MALFORMED.
        val token = try {
            LicenseToken.parse(payload)
        } catch (_: Exception) {
            return Result.Invalid(Reason.MALFORMED)
        }
        // Checked before expiry, so allowExpired never admits an unsupported version.
        if (token.version != LicenseToken.SUPPORTED_VERSION) return Result.Invalid(Reason.UNSUPPORTED_VERSION)
        if (!allowExpired && token.isExpired(nowMs)) return Result.Invalid(Reason.EXPIRED)
        return Result.Valid(token)
    }

    /** Outcome of [verify]. */
    sealed interface Result {
        /** Signature good, version supported, and not expired (unless expiry was allowed). [token] is the parsed payload. */
        data class Valid(val token: LicenseToken) : Result
        /** Rejected for [reason]. */
        data class Invalid(val reason: Reason) : Result
    }

    enum class Reason { MALFORMED, BAD_SIGNATURE, UNSUPPORTED_VERSION, EXPIRED }

    companion object {
        /**
         * The pinned verification public key: standard X.509 `SubjectPublicKeyInfo`, base64.
         */
        const val EMBEDDED_PUBLIC_KEY =
            "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEArecEZKRrT+JDeI3sZy2uajziW26B25/LII1U3VrgBIFUI" +
            "OOtZUfIcEcUgUK0p+WL/9vFi5Ni6Ptz9659mhkfvb6Z8ALJEuPNeyorvdXTXYvDhueHRqmSTJpS+rQ9RsXRFV+4cR5YC" +
            "P74OiMQiBWt5Ux1PKws+jGwlqqqNJEshVj/oNRuVFlyA/jTlHaq4NJ+9PHx3Bpz+kG1ftVNN52qWazkXnQ2zT+64J2SDQ" +
            "4yiVnzFuvI/Dm3nYDoIQ6+X2ZJNzbktB+OlnYEMpCwp4xSGOqwtYCRsRgxVahnckQyE2yHdUjRhnCJ5sZaDhMYYcGb4Ih" +
            "31N7+tYNLbM/FSkx0kGOsJ0uhVsvHDor0SoZlhIJaylpA4qS3iDuMN9FR+lMY0X8zRSAM/QaL2mKPOk9riiIP8s4YlRal" +
            "BU4QdGnWPFPyl7l8y05mQT73YCUnxAGapSayrExDy/Lj+Bc2ry8C3l4IjQBfguRPMR/Qho3qlbCqQjkvgIsn7Z70aLEln" +
            "0o3AgMBAAE="
    }
}
