/*
 * Exercises peer-to-peer sharing under Robolectric, partly through the Sync tab UI and partly
 * against the server and staging client directly over a real loopback socket. P2pSessionManager
 * lives for the whole process. For that reason @Before clears its singleton field by reflection,
 * and @After stops it and disarms NetworkGate. UI tests must call openPeerToPeer first: it tunes
 * the gate to stay armed across the app, arms it, and opens the sharing screen. The awaitText and
 * awaitStaged helpers pump the main looper under a 20-second deadline, because the session posts
 * its progress back to that looper.
 */
package com.quamevio.bastion.sync.p2p

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.core.network.NetworkGate
import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.database.BastionDatabase
import com.quamevio.bastion.database.CategoryEntity
import com.quamevio.bastion.database.DocumentEntity
import com.quamevio.bastion.database.WaypointEntity
import com.quamevio.bastion.library.StorageLocation
import com.quamevio.bastion.library.model.DocumentFormat
import com.quamevio.bastion.maps.WaypointSyncArtifact
import com.quamevio.bastion.openDock
import com.quamevio.bastion.robolectric.ShadowWifiP2pDiscovery
import com.quamevio.bastion.skipTour
import com.quamevio.bastion.startApp
import com.quamevio.bastion.sync.model.SyncServerProfile
import com.quamevio.bastion.sync.model.Transport
import com.quamevio.bastion.textsOnScreen
import java.io.BufferedInputStream
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.Socket
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Peer-to-peer sharing from the Sync tab: hosting on the same network, and the Wi-Fi Direct scan. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWifiP2pDiscovery::class])
class PeerToPeerJobTest {
    /**
     * The empty rule launches nothing by itself; each test starts the app through
     * compose.startApp.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @After fun end() {
        // Stopping the shared session here keeps a host started in one test from still serving in
        // the next.
        P2pSessionManager.get(app).stop("Session ended.")
        NetworkGate.disarm()
    }

    /** Runs the main looper (where the session's steps come back) until [text] shows. */
    private fun awaitText(text: String) {
        // The 20-second deadline turns a hang into a failure whose message lists every text on
        // screen.
        val end = System.currentTimeMillis() + 20_000
        while (compose.textsOnScreen().none { it.contains(text) }) {
            check(System.currentTimeMillis() < end) { "no \"$text\" in ${compose.textsOnScreen()}" }
            // Idling runs the work posted to the main looper, and the short sleep lets the
            // session's background threads advance between passes.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Runs the main looper until [session] has staged its picks; gives its pairing code and a wrong one. */
    private fun awaitStaged(session: P2pSessionManager): Pair<String, String> {
        val end = System.currentTimeMillis() + 20_000
        while (!session.hostReady.value) {
            check(System.currentTimeMillis() < end) { "not staged: ${compose.textsOnScreen()}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        val code = session.pairingCode.value!!
        // The wrong code is the right one plus one, wrapped at 1_000_000 and left-padded to six
        // digits. For example, "000123" gives "000124" and "999999" gives "000000", so the wrong
        // code always differs from the right one and keeps its length.
        return code to ((code.toInt() + 1) % 1_000_000).toString().padStart(6, '0')
    }

    /** Sync tab → gate tuned and armed → Open Peer-to-Peer Sharing (the session manager lives as long as the process). */
    @Before fun newProcess() {
        // Nulling the private static "instance" makes the next P2pSessionManager.get build a new
        // manager, as a fresh process would.
        P2pSessionManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    private fun openPeerToPeer() {
        skipTour()
        compose.startApp()
        compose.openDock("Sync")
        // The gate stays armed past the Sync list only when it is tuned to: "Anywhere in the app".
        compose.onNodeWithText("Tune auto-disarm…").performClick()
        // Index 1 depends on the order of the options in the dialog. Reordering them changes which
        // auto-disarm mode gets picked, and the gate then disarms when the test leaves the Sync
        // list.
        compose.onAllNodes(isSelectable() and hasAnyAncestor(isDialog()))[1].performClick() // Only while the Sync screen is open, Anywhere in the app, …
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithText("Arm network gate").performClick()
        // Scrolling first is needed because onNodeWithText cannot click a list item that is not
        // yet on screen.
        compose.onNodeWithTag("sync_list").performScrollToNode(hasText("Open Peer-to-Peer Sharing"))
        compose.onNodeWithText("Open Peer-to-Peer Sharing").performClick()
        // The Host button showing is the sign that the peer-to-peer screen has opened.
        awaitText("Host")
    }

    @Test
    fun aHostOnTheSameNetworkServesItsPicksToAJoinerWithTheCodeOnly() {
        // The book is written into the library folder before the app starts, and its path is
        // stored on the document row so the host can stage the real file.
        val book = File(StorageLocation.libraryDir(app), "manual.txt").apply { writeText("field manual") }
        openPeerToPeer()
        runBlocking {
            val db = BastionDatabase.getInstance(app)
            // These rows are inserted after start, so the share screen has to pick them up live.
            // It then shows "Share all (2" for the one document and the one waypoint.
            db.categoryDao().insert(CategoryEntity("c1", "LIBRARY", "Drills", null, false, 1))
            db.documentDao().insert(DocumentEntity("d1", "Manual", book.path, DocumentFormat.TXT, "c1", null, 1L, null, null, "m1"))
            db.waypointDao().upsert(WaypointEntity("w1", "Rally", 1.0, 2.0, "31N AA 1 2", "", null, 2L, false))
        }
        compose.onNodeWithText("Host").performClick()
        awaitText("Share all (2")
        // The button may sit below the fold, so it is scrolled into view before the click.
        compose.onNode(hasText("Share all", substring = true)).performScrollTo().performClick()
        val (code, wrong) = awaitStaged(P2pSessionManager.get(app))
        // Waiting for the code on screen confirms that the host displays its pairing code once
        // staging is done.
        awaitText(code)

        // The joiner, as P2pSessionManager.submitCode builds it, dialling this host.
        val host = SyncServerProfile(id = "p2p-peer", host = "127.0.0.1", port = 47820, transport = Transport.WIFI_DIRECT)
        val joiner = WifiDirectSyncClient(code)
        val got = File(app.cacheDir, "pulled")
        runBlocking {
            // A client with the wrong code fails to connect with PairingCodeMismatchException. The
            // host keeps serving afterwards, because the right code connects on the next line.
            assertTrue(WifiDirectSyncClient(wrong).connect(host).exceptionOrNull() is PairingCodeMismatchException)
            joiner.connect(host).getOrThrow()
            // The document is listed under its category's folder by its file name ("manual.txt"),
            // not by its title ("Manual").
            assertEquals(listOf("manual.txt"), joiner.listRemote("/library/Drills").getOrThrow().map { it.name })
            joiner.download("/library/Drills/manual.txt", got.path) { _, _ -> }.getOrThrow()
            assertEquals("field manual", got.readText())
            // The waypoint is served as /waypoints/<id>.geojson. This download overwrites the same
            // local file, which WaypointSyncArtifact then parses back.
            joiner.download("/waypoints/w1.geojson", got.path) { _, _ -> }.getOrThrow()
            assertEquals("Rally", WaypointSyncArtifact.parse(got.readText())?.title)
            joiner.disconnect()
        }
        // The host logs the session once the joiner leaves.
        val db = BastionDatabase.getInstance(app)
        // The host writes its history entry only after the joiner disconnects, so the test polls
        // the DAO while pumping the looper.
        val end = System.currentTimeMillis() + 10_000
        while (runBlocking { db.syncHistoryDao().observeAll().first() }.isEmpty()) {
            check(System.currentTimeMillis() < end) { "no history entry" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // The host's entry counts the two files the joiner pulled as filesUploaded.
        assertEquals(2, runBlocking { db.syncHistoryDao().observeAll().first() }.single().filesUploaded)
    }

    @Test
    fun aWrongCodeIsRefusedWithoutTheHostsCodeAndTheRightCodeThenPulls() {
        openPeerToPeer()
        val db = BastionDatabase.getInstance(app)
        runBlocking { db.waypointDao().upsert(WaypointEntity("w1", "Rally", 1.0, 2.0, "31N AA 1 2", "", null, 2L, false)) }
        // The other device: a second session manager hosting the waypoint on this network.
        val host = P2pSessionManager::class.java.getDeclaredConstructor(Application::class.java)
            .apply { isAccessible = true }.newInstance(app)
        try {
            host.startHostingLan(OperationalProfile(id = "host", name = "Host"))
            // Only the third set is filled, with the waypoint id "w1".
            host.shareSelected(emptySet(), emptySet(), setOf("w1"), emptySet())
            val (code, wrong) = awaitStaged(host)
            // Both managers share one database. Deleting w1 after staging means a restored row can
            // only come from the host's staged copy, not from the shared table.
            runBlocking { db.waypointDao().delete("w1") }

            compose.onNodeWithText("Join").performClick()
            compose.onNodeWithText("Connect by IP").performClick()
            compose.onNodeWithText("Host IP address").performTextInput("127.0.0.1")
            compose.onNodeWithText("Connect").performClick()
            // onNode with hasSetTextAction expects exactly one editable field, so the code field
            // must be the only text input on screen at this point.
            compose.onNode(hasSetTextAction()).performTextInput(wrong)
            compose.onNodeWithText("Join").performClick()
            awaitText("Wrong code — check it with the host and re-enter.")
            // Neither the screen nor any stored history error text may contain the host's real
            // code after a mismatch.
            assertTrue(compose.textsOnScreen().none { code in it })
            assertTrue(runBlocking { db.syncHistoryDao().observeAll().first() }.none { code in it.errorMessage.orEmpty() })

            // performTextReplacement replaces the wrong code; performTextInput would append to it.
            compose.onNode(hasSetTextAction()).performTextReplacement(code)
            compose.onNodeWithText("Join").performClick()
            awaitText("Pull complete")
            // The waypoint row exists again only because the joiner pulled it from the host.
            assertNotNull(runBlocking { db.waypointDao().getById("w1") })
        } finally {
            // The host is stopped even on failure so its server does not outlive the test.
            host.stop()
        }
    }

    @Test
    fun theHostsServerRefusesItsRootAndKeepsASessionPastAFailedPutOrSource() {
        // The served root is deleted and recreated so files left by earlier runs cannot affect the
        // checks.
        val root = File(app.cacheDir, "served").apply { deleteRecursively(); mkdirs() }
        // The manifest entry claims size 1, but its open throws SecurityException, the way a
        // source whose permission was withdrawn would fail.
        val staged = StagingManifest().apply {
            put("revoked.txt", object : StagingManifest.Source {
                override val size = 1L
                override val mtime = 0L
                override fun open(): InputStream = throw SecurityException("Permission Denial")
            })
        }
        val server = WifiDirectServer(root, manifest = staged)
        // Port 0 lets the system choose a free port, and start returns the port that was actually
        // bound.
        val port = server.start(InetAddress.getLoopbackAddress(), 0)
        try {
            Socket(InetAddress.getLoopbackAddress(), port).use { s ->
                val input = BufferedInputStream(s.getInputStream())
                // Each request is a protocol header followed by the raw body bytes, and the reply
                // header's "ok" flag is returned. The "size" sent is body.length, which equals the
                // byte count only because these bodies are ASCII.
                fun ask(header: JSONObject, body: String = ""): Boolean {
                    P2pProtocol.writeHeader(s.getOutputStream(), header)
                    s.getOutputStream().apply { write(body.toByteArray()); flush() }
                    return P2pProtocol.readHeader(input).getBoolean("ok")
                }
                fun put(path: String, body: String) = ask(JSONObject().put("cmd", "PUT").put("path", path).put("size", body.length), body)
                // A PUT onto the root itself is refused, and the root stays a directory.
                assertEquals(false, put("/", "over the root"))
                assertTrue(root.isDirectory)
                File(root, "blocked").writeText("a file, not a folder")
                // A PUT whose parent path is an existing file is refused rather than replacing
                // that file.
                assertEquals(false, put("blocked/note.txt", "under a file"))
                // A GET whose source throws on open answers ok=false instead of closing the
                // connection.
                assertEquals(false, ask(JSONObject().put("cmd", "GET").put("path", "revoked.txt")))
                // The same socket still accepts a valid PUT after three refusals, which proves the
                // session survives each failure.
                assertEquals(true, put("note.txt", "kept"))
            }
            assertEquals("kept", File(root, "note.txt").readText())
        } finally {
            server.stop()
        }
    }

    @Test
    fun aStagedReferenceRemovedIsNoLongerListedOrServed() = runBlocking {
        val stage = File(app.cacheDir, "stage").apply { deleteRecursively() }
        val book = File(app.cacheDir, "linked.txt").apply { writeText("linked") }
        // The client takes a staging folder, a publish folder and an empty manifest.
        val client = LocalStagingSyncClient(stage, File(app.cacheDir, "publish"), StagingManifest())
        // The upload stages a reference to the linked book at /library/linked.txt.
        client.upload(book.path, "/library/linked.txt") { _, _ -> }.getOrThrow()
        client.removeFile("/library/linked.txt").getOrThrow()
        assertEquals(emptyList<String>(), client.listRemote("/library").getOrThrow().map { it.name })
        // Once removed, the path is neither listed nor downloadable.
        assertTrue(client.download("/library/linked.txt", File(app.cacheDir, "got.txt").path) { _, _ -> }.isFailure)
        // Removing the staged reference leaves the original book file in place.
        assertTrue(book.isFile)
    }

    @Test
    fun joiningOverWifiDirectScansAndListsNearbyHosts() {
        // Both permissions are granted so the Wi-Fi Direct scan is allowed to start.
        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.ACCESS_FINE_LOCATION)
        // The nearby device is added to the shadow's shared list before the screen opens, so the
        // first scan finds it.
        ShadowWifiP2pDiscovery.nearby += ShadowWifiP2pDiscovery.device("BASTION Alpha", "02:00:00:00:00:01")
        openPeerToPeer()
        // The Wi-Fi Direct transport is selected before Join, which makes joining scan for nearby
        // hosts instead of using the same network.
        compose.onNodeWithText("Wi-Fi Direct*").performClick()
        compose.onNodeWithText("Join").performClick()
        awaitText("Nearby hosts")
        awaitText("BASTION Alpha")
    }
}
