package com.quamevio.bastion.sync

import android.content.Context
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.core.network.NetworkGate
import com.quamevio.bastion.database.BastionDatabase
import com.quamevio.bastion.standin.SftpServerStandIn
import com.quamevio.bastion.sync.model.SyncServerProfile
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Sync Now over SFTP from the Sync tab: gate, host-key trust, the pull, the rerun, a changed key. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SftpSyncJobTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var vm: SyncViewModel

    /**
     * The gate is shared across the process, so it is disarmed after the test even when the test
     * fails halfway.
     */
    @After fun tearDown() = NetworkGate.disarm()

    @Test fun trustsTheVerifiedKeyPullsEachKindIntoPlaceAndRefusesAChangedKey() {
        val root = tmp.newFolder("server").also(::fillServer)
        SftpServerStandIn(root).use { server ->
            storeServer(SyncServerProfile(id = "hq", name = "HQ", host = "127.0.0.1", port = server.port, username = "field"), "secret")
            vm = compose.startToSync().second
            // Sync Now is disabled until the gate is armed, and enabled once it is.
            compose.onNodeWithText("Sync Now").assertIsNotEnabled()
            compose.onNodeWithText("Arm network gate").performClick()
            compose.onNodeWithText("Sync Now").assertIsEnabled()

            compose.syncNowAndWait(vm)
            compose.onNodeWithText("Verify Server Identity").assertExists()
            // The dialog shows the fingerprint the server really presented.
            compose.onNodeWithText(server.fingerprint, substring = true).assertExists()
            compose.onNodeWithText("Trust & Sync").performClick()
            // Trusting the key resumes the run, and the test waits until the job has finished and
            // one run is recorded.
            compose.awaitMain { vm.syncJob?.isCompleted == true && vm.history.value.size == 1 }
            val db = BastionDatabase.getInstance(context)
            // The four files are one of each kind, checked in their tables below.
            assertEquals(4, vm.history.value.single().filesDownloaded)
            runBlocking {
                assertEquals(listOf("manual"), db.documentDao().getAllOnce().map { it.title })
                assertEquals(listOf("area"), db.mapPackageDao().getAllOnce().map { it.name })
                assertEquals("Rally point", db.waypointDao().getById("wp-rally")?.title)
                assertEquals("Sector", db.annotationLayerDao().getById("layer-sector")?.name)
            }

            compose.syncNowAndWait(vm)
            compose.awaitMain { vm.history.value.size == 2 }
            // first() is the newer run, so the history lists its latest run first. All four files
            // were already present and were skipped.
            assertEquals(0, vm.history.value.first().filesDownloaded)
            assertEquals(4, vm.history.value.first().skipped)

            SftpServerStandIn(root).use { impostor ->
                vm.saveServer(vm.servers.value.single().copy(port = impostor.port), null, null)
                compose.syncNowAndWait(vm)
                compose.onNodeWithText("SERVER KEY MISMATCH").assertExists()
            }
        }
    }
}
