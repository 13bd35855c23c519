package com.quamevio.bastion.sync.p2p

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import javax.security.auth.x500.X500Principal

/**
 * The pairing TLS layer. The host mints an ephemeral self-signed EC identity
 * in the AndroidKeyStore. Certificate validation is replaced by PAIRING-CODE
 * attestation: a 6-digit code is derived from the certificate's fingerprint
 * and compared by both sides, so trust is bootstrapped without a public CA.
 */
object P2pTls {

    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val TLS_VERSION = "TLSv1.2"

    /**
     * The host's ephemeral identity, generated in the AndroidKeyStore and kept
     * there for the session. [sslContext] wraps it for a TLS *server*.
     */
    class HostIdentity(
        private val alias: String,
        val certificate: X509Certificate,
        val sslContext: SSLContext,
    ) {
        /** The 6-digit code derived from [certificate]. */
        val pairingCode: String = pairingCode(certificate)

        /** Best-effort removal of the ephemeral keystore entry. */
        fun destroy() {
            runCatching {
                val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
                ks.deleteEntry(alias)
            }
        }
    }

    /**
     * Mint a fresh ephemeral EC identity in the AndroidKeyStore and build a TLS
     * server context around it.
     */
    fun generateHostIdentity(): HostIdentity {
        val alias = "bastion-p2p-${UUID.randomUUID()}"
        val kpg = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE,
        )
        kpg.initialize(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
            )
                .setDigests(
                    KeyProperties.DIGEST_SHA256,
                    KeyProperties.DIGEST_SHA384,
                    KeyProperties.DIGEST_SHA512,
                    KeyProperties.DIGEST_NONE,
                )
                .setCertificateSubject(javax.security.auth.x500.X500Principal("CN=BASTION P2P"))
                .build(),
        )
        kpg.generateKeyPair()

        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        ks.aliases().toList()
            .filter { it.startsWith("bastion-p2p-") && it != alias }
            .forEach { runCatching { ks.deleteEntry(it) } }
        val cert = ks.getCertificate(alias) as X509Certificate

        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
            init(ks, null)
        }
        val ctx = SSLContext.getInstance(TLS_VERSION).apply {
            init(kmf.keyManagers, null, SecureRandom())
        }
        return HostIdentity(alias, cert, ctx)
    }

    /** A client TLS context that accepts any server cert (attestation is by pairing code). */
    fun clientContext(captor: CertCaptor): SSLContext =
        SSLContext.getInstance(TLS_VERSION).apply {
            init(null, arrayOf<TrustManager>(captor), SecureRandom())
        }

    /**
     * Accepting trust manager: captures the peer certificate for
     * pairing-code verification instead of validating a CA chain.
     */
    class CertCaptor : X509TrustManager {
        @Volatile
        var peerCertificate: X509Certificate? = null
            private set

        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            peerCertificate = chain?.firstOrNull()
        }

        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            peerCertificate = chain?.firstOrNull()
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    /** Derive the stable 6-digit pairing code from a certificate's SHA-256 fingerprint. */
    fun pairingCode(cert: X509Certificate): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(cert.encoded)
        val value = ((digest[0].toInt() and 0xFF) shl 16) or
            ((digest[1].toInt() and 0xFF) shl 8) or
            (digest[2].toInt() and 0xFF)
        return String.format("%06d", value % 1_000_000)
    }
}
