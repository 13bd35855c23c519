package com.quamevio.bastion.sync.p2p

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.core.network.NetworkGate
import com.quamevio.bastion.database.CategoryEntity
import com.quamevio.bastion.database.DocumentEntity
import com.quamevio.bastion.database.WaypointEntity
import com.quamevio.bastion.database.endProcess
import com.quamevio.bastion.database.openAtStart
import com.quamevio.bastion.library.model.DocumentFormat
import com.quamevio.bastion.maps.WaypointSyncArtifact
import com.quamevio.bastion.sync.ContentPublisher
import com.quamevio.bastion.sync.model.SyncServerProfile
import com.quamevio.bastion.sync.model.Transport
import java.io.File
import java.net.InetAddress
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The host's staged share served over TLS on 127.0.0.1, pulled by a joiner holding the pairing code. */
@RunWith(RobolectricTestRunner::class)
class PeerShareTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @After fun end() {
        NetworkGate.disarm()
        endProcess()
    }

    @Test
    fun joinerWithTheCodePullsTheStagedShareAndAWrongCodeIsRefused() = runBlocking {
        val db = openAtStart(app)
        val book = File(tmp.root, "manual.txt").apply { writeText("field manual") }
        db.categoryDao().insert(CategoryEntity("c1", "LIBRARY", "Drills", null, false, 1))
        db.documentDao().insert(DocumentEntity("d1", "Manual", book.path, DocumentFormat.TXT, "c1", null, 1L, null, null, "m1"))
        db.waypointDao().upsert(WaypointEntity("w1", "Rally", 1.0, 2.0, "31N AA 1 2", "", null, 2L, false))

        // The host stages the picks as P2pSessionManager does: a staging client under a publisher.
        val contentRoot = tmp.newFolder("content")
        val staging = File(tmp.root, "p2p_staging")
        val manifest = StagingManifest()
        val publisher = ContentPublisher(
            { LocalStagingSyncClient(staging, File(contentRoot, "publish"), manifest, app.contentResolver) },
            db.documentDao(), db.mapPackageDao(), db.categoryDao(), db.annotationLayerDao(), db.annotationDao(),
            db.waypointDao(), app.contentResolver,
        )
        assertEquals(setOf("Manual", "Rally"), publisher.listShareable().map { it.title }.toSet())
        val self = SyncServerProfile(id = "p2p-peer", host = "127.0.0.1", transport = Transport.WIFI_DIRECT)
        val staged = publisher.publish(self, "/", null, "bastion_config.bpb", contentRoot, null,
            docIds = setOf("d1"), mapIds = emptySet(), annotationLayerIds = emptySet(), waypointIds = setOf("w1")) { }
        assertEquals(emptyList<String>(), staged.errors)

        val identity = selfSignedIdentity()
        val sessions = CopyOnWriteArrayList<Int>()
        val server = WifiDirectServer(staging, identity.sslContext, manifest) { served, _, _, _ -> sessions += served }
        val port = server.start(InetAddress.getByName("127.0.0.1"), 0)
        NetworkGate.arm()
        try {
            val host = self.copy(port = port)
            val wrong = ((identity.pairingCode.toInt() + 1) % 1_000_000).toString().padStart(6, '0')
            assertTrue(WifiDirectSyncClient(wrong).connect(host).exceptionOrNull() is PairingCodeMismatchException)

            val joiner = WifiDirectSyncClient(identity.pairingCode)
            joiner.connect(host).getOrThrow()
            assertEquals(listOf("manual.txt"), joiner.listRemote("/library/Drills").getOrThrow().map { it.name })
            val got = File(tmp.root, "pulled.txt")
            joiner.download("/library/Drills/manual.txt", got.path) { _, _ -> }.getOrThrow()
            assertEquals("field manual", got.readText())
            joiner.download("/waypoints/w1.geojson", got.path) { _, _ -> }.getOrThrow()
            assertEquals("Rally", WaypointSyncArtifact.parse(got.readText())?.title)
            joiner.disconnect()
            // The host hears of the session once the joiner leaves: two files served.
            val until = System.currentTimeMillis() + 10_000
            while (sessions.isEmpty() && System.currentTimeMillis() < until) Thread.sleep(20)
            assertEquals(listOf(2), sessions.toList())
        } finally {
            server.stop()
        }
    }

    /** The host's session identity: an EC key with a self-signed certificate, as P2pTls makes one. */
    private fun selfSignedIdentity(): P2pTls.HostIdentity {
        val kp = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val ecdsaSha256 = der(0x30, der(0x06, bytes(0x2A, 0x86, 0x48, 0xCE, 0x3D, 0x04, 0x03, 0x02)))
        val name = der(0x30, der(0x31, der(0x30, der(0x06, bytes(0x55, 0x04, 0x03)), der(0x0C, "BASTION P2P".toByteArray()))))
        val validity = der(0x30, der(0x17, "250101000000Z".toByteArray()), der(0x17, "450101000000Z".toByteArray()))
        val tbs = der(0x30, der(0x02, bytes(1)), ecdsaSha256, name, validity, name, kp.public.encoded)
        val sig = Signature.getInstance("SHA256withECDSA").run { initSign(kp.private); update(tbs); sign() }
        val cert = CertificateFactory.getInstance("X.509")
            .generateCertificate(der(0x30, tbs, ecdsaSha256, der(0x03, bytes(0) + sig)).inputStream()) as X509Certificate
        val pw = "p2p".toCharArray()
        val ks = KeyStore.getInstance("PKCS12").apply { load(null); setKeyEntry("p2p", kp.private, pw, arrayOf(cert)) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pw) }
        val ctx = SSLContext.getInstance("TLSv1.2").apply { init(kmf.keyManagers, null, SecureRandom()) }
        return P2pTls.HostIdentity("p2p", cert, ctx)
    }

    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    private fun der(tag: Int, vararg parts: ByteArray): ByteArray {
        val body = parts.fold(ByteArray(0)) { a, b -> a + b }
        val n = body.size
        val len = if (n < 0x80) bytes(n) else if (n < 0x100) bytes(0x81, n) else bytes(0x82, n shr 8, n and 0xFF)
        return bytes(tag) + len + body
    }
}
