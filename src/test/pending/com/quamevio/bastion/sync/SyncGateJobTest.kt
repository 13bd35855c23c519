package com.quamevio.bastion.sync

import android.app.Application
import android.app.Notification
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.material3.Text
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.core.network.NetworkGate
import com.quamevio.bastion.core.profile.ProfileRepository
import com.quamevio.bastion.sync.model.SyncServerProfile
import com.quamevio.bastion.sync.model.Transport
import com.quamevio.bastion.ui.theme.BastionTheme
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Network Gate around a sync: its foreground notification, and leaving the Sync tab mid-sync. */
@RunWith(RobolectricTestRunner::class)
class SyncGateJobTest {
    @get:Rule val compose = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var vm: SyncViewModel

    @Before fun setUp() = startForSync(context)

    @After fun tearDown() = NetworkGate.disarm()

    /** The Sync route and one other, with the leave guard the way the nav host and MainActivity add it. */
    private fun host() = compose.setContent {
        vm = viewModel()
        val nav = rememberNavController()
        val profile = ProfileRepository(context.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)).activeProfile()
        BastionTheme {
            NavHost(nav, startDestination = "sync") {
                composable("sync") {
                    BackHandler(enabled = syncLeaveWouldStop()) { SyncLeaveGuard.leave { nav.popBackStack() } }
                    SyncScreen(profile, vm, {}, {}, onWifiDirect = { SyncLeaveGuard.leave { nav.navigate("p2p") } }, {})
                }
                composable("p2p") { Text("Peer to peer") }
            }
            SyncLeaveDialog()
        }
    }

    @Test fun theGateArmedNotificationShowsWhileArmedAndGoesWithGoDark() {
        host()
        compose.onNodeWithText("Arm network gate").performClick()
        val start = shadowOf(context).nextStartedService
        assertEquals(SyncForegroundService::class.java.name, start.component?.className)
        val service = Robolectric.buildService(SyncForegroundService::class.java, start).create().startCommand(0, 1).get()
        val shown = shadowOf(service).lastForegroundNotification
        assertEquals("Network gate armed", shown.extras.getString(Notification.EXTRA_TITLE))

        val goDark = shadowOf(shown.actions.single { it.title == "Go Dark" }.actionIntent).savedIntent
        service.onStartCommand(goDark, 0, 2)
        assertFalse(NetworkGate.armed.value)
        compose.awaitMain { shadowOf(service).isStoppedBySelf }
        assertTrue(shadowOf(service).isForegroundStopped)
    }

    @Test fun leavingWhileASyncRunsAsksAndStopAndLeaveStopsIt() {
        ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { silent ->
            host()
            vm.saveServer(SyncServerProfile(id = "s", name = "Silent", host = "127.0.0.1", port = silent.localPort,
                username = "field", transport = Transport.HTTPS), "secret", null)
            NetworkGate.arm()
            compose.onNodeWithTag("sync_list").performScrollToNode(hasText("Sync Now"))
            compose.onNodeWithText("Sync Now").performClick()
            compose.awaitMain { NetworkGate.syncing.value }

            compose.onNodeWithTag("sync_list").performScrollToNode(hasText("Open Peer-to-Peer Sharing"))
            compose.onNodeWithText("Open Peer-to-Peer Sharing").performClick()
            compose.onNodeWithText("Leave sync?").assertExists()
            compose.onNodeWithText("Stop and leave").performClick()
            compose.onNodeWithText("Peer to peer").assertExists()
            assertTrue(vm.syncJob!!.isCancelled)
            assertEquals(SyncStop.Reason.LEFT_SYNC_SCREEN, SyncStop.reason)
        }
    }
}
