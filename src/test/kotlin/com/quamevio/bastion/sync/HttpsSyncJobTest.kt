package com.quamevio.bastion.sync

import android.content.Context
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.core.network.NetworkGate
import com.quamevio.bastion.database.BastionDatabase
import com.quamevio.bastion.standin.LibraryServerStandIn
import com.quamevio.bastion.standin.SyncServerStandIn
import com.quamevio.bastion.sync.model.SourceKind
import com.quamevio.bastion.sync.model.SyncServerProfile
import com.quamevio.bastion.sync.model.Transport
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Sync Now over HTTPS and with a library code, and the history the runs leave, from the start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HttpsSyncJobTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var vm: SyncViewModel

    /**
     * NetworkGate is process-wide, so a gate left armed would let a later test reach the network
     * without arming it.
     */
    @After fun tearDown() = NetworkGate.disarm()

    private fun armAndSyncNow() {
        // Arming happens before each run, not once per test, so the gate is open for both runs in
        // a test.
        NetworkGate.arm()
        compose.syncNowAndWait(vm)
    }

    private fun server(id: String, port: Int, user: String, path: String = "/", kind: SourceKind = SourceKind.HOME) =
        SyncServerProfile(id = id, name = id, host = "127.0.0.1", port = port, username = user,
            transport = Transport.HTTPS, remotePath = path, sourceKind = kind)

    @Test fun pullsOverHttpsThenStopsWithTheHostingNotice() {
        val root = tmp.newFolder("server").also(::fillServer)
        SyncServerStandIn(root).use { server ->
            storeServer(server("hosted", server.port, "field"), "secret")
            vm = compose.startToSync().second
            armAndSyncNow()
            // The first run pulls four files from the filled server root, and the history holds
            // this single run.
            assertEquals(4, vm.history.value.single().filesDownloaded)
            assertEquals(1, runBlocking { BastionDatabase.getInstance(context).mapPackageDao().getAllOnce().size })

            server.refusal = "hosting_ended"
            armAndSyncNow()
            // On the server's card and in the notice that stops the run.
            compose.onAllNodesWithText("Hosting for this unit has ended. Devices can't sync.").assertCountEquals(2)
        }
    }

    @Test fun aRunIsListedWithItsItemsAndClearEmptiesTheHistory() {
        SyncServerStandIn(tmp.newFolder("server").also(::fillServer)).use { server ->
            storeServer(server("hosted", server.port, "field"), "secret")
            val (scenario, model) = compose.startToSync()
            vm = model
            armAndSyncNow()
            val run = vm.history.value.single()
            // The list is scrolled until this run's summary row, with four files down and none up,
            // is composed, because the history sits below the servers.
            compose.onNodeWithTag("sync_list").performScrollToNode(hasText("4 down, 0 up", substring = true))
            compose.onNodeWithTag("history_${run.id}").performClick()
            compose.waitForIdle()
            // The detail screen lists each transfer as direction, kind, file name and destination
            // area.
            compose.onNodeWithText("Pulled · book · manual.txt · library").assertExists()
            compose.onNodeWithText("Pulled · layer · sector.geojson · annotations").assertExists()

            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitForIdle()
            compose.onNodeWithTag("sync_list").performScrollToNode(hasText("Clear"))
            compose.onNodeWithText("Clear").performClick()
            compose.onNodeWithText("Clear sync history?").assertExists()
            // Two nodes now read "Clear": the list's button and the dialog's confirm button. The
            // confirm button comes last in the tree.
            compose.onAllNodes(hasText("Clear")).onLast().performClick()
            // Clearing completes off the main thread, so the test waits for the emptied history
            // before it checks the empty-state text.
            compose.awaitMain { vm.history.value.isEmpty() }
            compose.onNodeWithText("No syncs recorded yet.").assertExists()
        }
    }

    @Test fun aLibraryCodePullsBooksAndShowsItsTier() {
        val shelf = File(tmp.newFolder("server").also(::fillServer), "library")
        LibraryServerStandIn(shelf).use { library ->
            storeServer(server("lib", library.port, "reader", "/api/v1/library", SourceKind.LIBRARY), "code-1")
            vm = compose.startToSync().second
            armAndSyncNow()
            // The tier name that the library returns on connect is shown on the server's card.
            compose.onNodeWithTag("sync_list").performScrollToNode(hasText("Tier: Standard"))
            compose.onNodeWithText("Tier: Standard").assertExists()
            assertEquals(listOf("manual"), runBlocking { BastionDatabase.getInstance(context).documentDao().getAllOnce().map { it.title } })
            // The next pull finds the book unchanged by its hash and brings nothing.
            armAndSyncNow()
            // One run downloaded one book and the other downloaded none. Sorting the counts keeps
            // the check independent of the order the history is listed in.
            assertEquals(listOf(0, 1), vm.history.value.map { it.filesDownloaded }.sorted())
        }
    }
}
