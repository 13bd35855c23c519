package com.quamevio.bastion.sync

import android.content.Context
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.core.network.NetworkGate
import com.quamevio.bastion.core.profile.ProfileRepository
import com.quamevio.bastion.database.BastionDatabase
import com.quamevio.bastion.standin.LibraryServerStandIn
import com.quamevio.bastion.standin.SyncServerStandIn
import com.quamevio.bastion.sync.model.SourceKind
import com.quamevio.bastion.sync.model.SyncServerProfile
import com.quamevio.bastion.sync.model.Transport
import com.quamevio.bastion.ui.theme.BastionTheme
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sync Now over HTTPS and with a library code, and the history the runs leave. */
@RunWith(RobolectricTestRunner::class)
class HttpsSyncJobTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var vm: SyncViewModel
    /** The history entry the nav host shows; null is the Sync route. */
    private var opened by mutableStateOf<String?>(null)

    @Before fun setUp() = startForSync(context)

    @After fun tearDown() = NetworkGate.disarm()

    /** The Sync tab, and the history detail the way the nav host opens it. */
    private fun host() = compose.setContent {
        vm = viewModel()
        val profile = ProfileRepository(context.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)).activeProfile()
        val history by vm.history.collectAsState()
        val servers by vm.servers.collectAsState()
        BastionTheme {
            val item = history.firstOrNull { it.id == opened }
            if (opened == null) SyncScreen(profile, vm, {}, {}, {}, onHistoryEntry = { opened = it })
            else SyncHistoryDetailScreen(item, item?.let { e -> servers.firstOrNull { it.id == e.serverId }?.name ?: e.serverId } ?: "")
        }
    }

    private fun armAndSyncNow() {
        NetworkGate.arm()
        compose.onNodeWithTag("sync_list").performScrollToNode(hasText("Sync Now"))
        compose.onNodeWithText("Sync Now").performClick()
        compose.awaitMain { vm.syncJob?.isCompleted == true }
    }

    private fun server(id: String, port: Int, user: String, path: String = "/", kind: SourceKind = SourceKind.HOME) =
        SyncServerProfile(id = id, name = id, host = "127.0.0.1", port = port, username = user,
            transport = Transport.HTTPS, remotePath = path, sourceKind = kind)

    @Test fun pullsOverHttpsThenStopsWithTheHostingNotice() {
        val root = tmp.newFolder("server").also(::fillServer)
        SyncServerStandIn(root).use { server ->
            host()
            vm.saveServer(server("hosted", server.port, "field"), "secret", null)
            armAndSyncNow()
            assertEquals(4, vm.history.value.single().filesDownloaded)
            assertEquals(1, runBlocking { BastionDatabase.getInstance(context).mapPackageDao().getAllOnce().size })

            server.refusal = "hosting_ended"
            armAndSyncNow()
            compose.onNodeWithText("Hosting for this unit has ended. Devices can't sync.").assertExists()
        }
    }

    @Test fun aRunIsListedWithItsItemsAndClearEmptiesTheHistory() {
        SyncServerStandIn(tmp.newFolder("server").also(::fillServer)).use { server ->
            host()
            vm.saveServer(server("hosted", server.port, "field"), "secret", null)
            armAndSyncNow()
            val run = vm.history.value.single()
            compose.onNodeWithTag("sync_list").performScrollToNode(hasText("4 down, 0 up", substring = true))
            compose.onNodeWithTag("history_${run.id}").performClick()
            compose.onNodeWithText("Pulled · book · manual.txt · library").assertExists()
            compose.onNodeWithText("Pulled · layer · sector.geojson · annotations").assertExists()

            opened = null
            compose.onNodeWithTag("sync_list").performScrollToNode(hasText("Clear"))
            compose.onNodeWithText("Clear").performClick()
            compose.onNodeWithText("Clear sync history?").assertExists()
            compose.onAllNodes(hasText("Clear")).onLast().performClick()
            compose.awaitMain { vm.history.value.isEmpty() }
            compose.onNodeWithText("No syncs recorded yet.").assertExists()
        }
    }

    @Test fun aLibraryCodePullsBooksAndShowsItsTier() {
        val shelf = File(tmp.newFolder("server").also(::fillServer), "library")
        LibraryServerStandIn(shelf).use { library ->
            host()
            vm.saveServer(server("lib", library.port, "reader", "/api/v1/library", SourceKind.LIBRARY), "code-1", null)
            armAndSyncNow()
            compose.onNodeWithTag("sync_list").performScrollToNode(hasText("Tier: Standard"))
            compose.onNodeWithText("Tier: Standard").assertExists()
            assertEquals(listOf("manual"), runBlocking { BastionDatabase.getInstance(context).documentDao().getAllOnce().map { it.title } })
        }
    }
}
