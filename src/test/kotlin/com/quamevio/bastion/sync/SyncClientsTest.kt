package com.quamevio.bastion.sync

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.core.network.NetworkGate
import com.quamevio.bastion.core.network.NetworkGateDisarmedException
import com.quamevio.bastion.standin.AndroidKeyStoreStandIn
import com.quamevio.bastion.standin.LibraryServerStandIn
import com.quamevio.bastion.standin.SftpServerStandIn
import com.quamevio.bastion.standin.SyncServerStandIn
import com.quamevio.bastion.sync.model.SourceKind
import com.quamevio.bastion.sync.model.SyncServerProfile
import com.quamevio.bastion.sync.model.Transport
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The three clients against the local stand-in servers, with the password kept in the keystore. */
@RunWith(RobolectricTestRunner::class)
class SyncClientsTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var creds: KeystoreCredentialStore
    private lateinit var serverDir: File

    @Before fun setUp() {
        AndroidKeyStoreStandIn.install()
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)
        creds = KeystoreCredentialStore(prefs)
        creds.putPassword("srv", "secret")
        // The stored preference exists and does not contain the plain password.
        assertTrue(prefs.getString("sync_cred_pw_srv", null)!!.let { !it.contains("secret") })
        serverDir = tmp.newFolder("server")
        File(serverDir, "library/Field").mkdirs()
        File(serverDir, "library/Field/manual.txt").writeText("field manual")
        // Armed so each test starts with the network open; tests that check the gate disarm it
        // themselves.
        NetworkGate.arm()
    }

    @After fun tearDown() = NetworkGate.disarm()

    private fun profile(transport: Transport, port: Int, fingerprint: String? = null) = SyncServerProfile(
        id = "srv", name = "Local", host = "127.0.0.1", port = port, username = "field",
        transport = transport, hostKeyFingerprint = fingerprint,
    )

    /**
     * Clients report failures as Result values, so each case reads exceptionOrNull instead of
     * catching.
     */
    @Test fun sftpTrustsOnlyThePinnedHostKey() = runBlocking {
        SftpServerStandIn(serverDir).use { server ->
            val unknown = SftpSyncClient(creds).connect(profile(Transport.SFTP, server.port)).exceptionOrNull()
            // Without a pinned key, the connection fails, and the error carries the server's real
            // fingerprint so it can be shown for trust.
            assertEquals(server.fingerprint, (unknown as HostKeyUnverifiedException).fingerprint)

            val client = SftpSyncClient(creds)
            client.connect(profile(Transport.SFTP, server.port, server.fingerprint)).getOrThrow()
            assertEquals(listOf("manual.txt"), client.listRemote("/library/Field").getOrThrow().map { it.name })
            val local = File(tmp.root, "manual.txt")
            client.download("/library/Field/manual.txt", local.path) { _, _ -> }.getOrThrow()
            assertEquals("field manual", local.readText())
            // Disconnects the first client before the next cases open their own connections.
            client.disconnect()

            val other = SftpServerStandIn.newHostKey()
            SftpServerStandIn(tmp.newFolder("other"), hostKey = other).use { changed ->
                val e = SftpSyncClient(creds).connect(profile(Transport.SFTP, changed.port, server.fingerprint)).exceptionOrNull()
                // A server with a fresh key is refused when the old fingerprint is pinned, and the
                // error reports the key actually seen.
                assertEquals(changed.fingerprint, (e as HostKeyMismatchException).actual)
            }
            NetworkGate.disarm()
            // A profile that is correct and pinned is still refused while the gate is shut.
            val closed = SftpSyncClient(creds).connect(profile(Transport.SFTP, server.port, server.fingerprint)).exceptionOrNull()
            assertTrue(closed is NetworkGateDisarmedException)
        }
    }

    @Test fun httpsFailsClosedReadsThePingAndResumesACutChunkedUpload() = runBlocking {
        SyncServerStandIn(serverDir).use { server ->
            server.hosting = JSONObject().put("state", "grace").put("graceUntil", "2031-01-31")
            // The resume directory holds upload progress so a cut chunk can be resent.
            val client = HttpsSyncClient(creds, resumeDir = tmp.newFolder("resume"))
            NetworkGate.disarm()
            // Connecting fails while the gate is disarmed.
            assertTrue(client.connect(profile(Transport.HTTPS, server.port)).exceptionOrNull() is NetworkGateDisarmedException)
            NetworkGate.arm()
            client.connect(profile(Transport.HTTPS, server.port)).getOrThrow()
            assertEquals("2031-01-31", client.hosting?.graceUntil)
            // The reported storage use is 12 bytes, the length of "field manual", the only file
            // the server holds.
            assertEquals(12L, client.storage?.used)
            NetworkGate.disarm()
            // The gate is checked again on each call, not only at connect time.
            assertTrue(client.listRemote("/library").exceptionOrNull() is NetworkGateDisarmedException)
            NetworkGate.arm()
            assertEquals(listOf("Field"), client.listRemote("/library").getOrThrow().map { it.name })

            // The file is 200 KiB, or 204800 bytes. At 65536 bytes a chunk that is three full
            // chunks plus 8192 bytes, which makes four chunks. The i % 251 byte pattern lets a
            // misplaced chunk show up in the comparison.
            val big = File(tmp.root, "big.bin").apply { writeBytes(ByteArray(200 * 1024) { (it % 251).toByte() }) }
            server.cutNextChunk = true
            client.upload(big.path, "/maps/big.bin") { _, _ -> }.getOrThrow()
            assertTrue(File(serverDir, "maps/big.bin").readBytes().contentEquals(big.readBytes()))
            assertEquals(5, server.chunkPuts) // four chunks of 64 KiB and less, one sent twice

            server.refusal = "hosting_ended"
            assertTrue(client.listRemote("/library").exceptionOrNull() is HostingEndedException)
            // The refusal is also recorded in the client's hosting state.
            assertTrue(client.hosting!!.refused)
        }
    }

    @Test fun libraryCodePullsWithItsTier() = runBlocking {
        LibraryServerStandIn(File(serverDir, "library")).use { server ->
            val client = LibrarySyncClient(creds)
            val p = SyncServerProfile(id = "lib", name = "Library", host = "127.0.0.1", port = server.port,
                username = "reader", password = "code-1", transport = Transport.HTTPS,
                remotePath = "/api/v1/library", sourceKind = SourceKind.LIBRARY)
            // Connecting with the library code returns the tier name.
            assertEquals("Standard", client.connect(p).getOrThrow())
            val manifest = client.listManifest().getOrThrow()
            // Manifest paths are relative to the library root, and download takes such a path
            // directly.
            assertEquals(listOf("Field/manual.txt"), manifest.entries.map { it.path })
            val local = File(tmp.root, "lib.txt")
            client.download("Field/manual.txt", local.path) { _, _ -> }.getOrThrow()
            assertEquals("field manual", local.readText())
        }
    }
}
