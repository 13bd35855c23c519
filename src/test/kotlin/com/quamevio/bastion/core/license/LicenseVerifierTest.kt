/*
 * Runs LicenseVerifier directly on codes: malformed shapes give MALFORMED, while a well-formed
 * code with a made-up signature gives BAD_SIGNATURE.
 */
package com.quamevio.bastion.core.license

import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test

class LicenseVerifierTest {
    private val verifier = LicenseVerifier()
    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    @Test
    fun malformedCodesAreRejected() {
        for (code in listOf("", "abc", "abc.", ".abc", "a*b.c#d")) {
            // The code is the assertion message, so a failure names the input that slipped
            // through.
            assertEquals(code, LicenseVerifier.Result.Invalid(LicenseVerifier.Reason.MALFORMED), verifier.verify(code))
        }
    }

    @Test
    fun tamperedCodeFailsTheSignature() {
        val payload = "v=1\nunitId=U1\nlicenseId=L1\nissuedAt=0\ntier=ENTERPRISE\nexpiresAt=0\n".toByteArray()
        // The signature is bytes counting up from 0, not a real one; the code has both parts, so
        // the failure is in the signature, not the shape.
        val code = b64(payload) + "." + b64(ByteArray(384) { it.toByte() })
        assertEquals(LicenseVerifier.Result.Invalid(LicenseVerifier.Reason.BAD_SIGNATURE), verifier.verify(code))
    }
}
