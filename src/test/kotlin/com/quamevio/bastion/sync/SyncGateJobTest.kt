/*
 * Drives the Sync tab under Robolectric to check how NetworkGate behaves around a sync. The first
 * test arms the gate and catches the SyncForegroundService start intent the app sends. It builds
 * the service from that intent, then feeds the notification's Go Dark action back into
 * onStartCommand, which disarms the gate and stops the service. The second test starts a sync
 * against a socket that never answers, leaves the screen mid-run and checks that the view model's
 * job is cancelled with the reason kept in SyncStop. NetworkGate is process-wide state, so
 * startToSync resets it first and tearDown disarms it afterwards.
 */
package com.quamevio.bastion.sync

import android.app.Application
import android.app.Notification
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.core.network.NetworkGate
import com.quamevio.bastion.sync.model.SyncServerProfile
import com.quamevio.bastion.sync.model.Transport
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Network Gate around a sync, from the Sync tab: its foreground notification, and leaving mid-sync. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SyncGateJobTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var vm: SyncViewModel

    /**
     * The test environment keeps NetworkGate between tests, so every test ends with the gate dark.
     */
    @After fun tearDown() = NetworkGate.disarm()

    @Test fun theGateArmedNotificationShowsWhileArmedAndGoesWithGoDark() {
        compose.startToSync()
        compose.onNodeWithText("Arm network gate").performClick()
        // Robolectric only records started services; the sequence drains that queue until the
        // foreground service's intent appears, and first throws if the queue runs out.
        val start = generateSequence { shadowOf(context).nextStartedService }
            .first { it.component?.className == SyncForegroundService::class.java.name }
        // Built from the exact intent the app sent, so onStartCommand sees the same action and
        // extras.
        val service = Robolectric.buildService(SyncForegroundService::class.java, start).create().startCommand(0, 1).get()
        val shown = shadowOf(service).lastForegroundNotification
        assertEquals("Network gate armed", shown.extras.getString(Notification.EXTRA_TITLE))

        // The action's PendingIntent is unwrapped to its saved Intent and delivered to the running
        // service with start id 2, as a tap on Go Dark would be.
        val goDark = shadowOf(shown.actions.single { it.title == "Go Dark" }.actionIntent).savedIntent
        service.onStartCommand(goDark, 0, 2)
        assertFalse(NetworkGate.armed.value)
        // Stopping follows the disarm, so the main looper runs until the service reports that it
        // stopped itself.
        compose.awaitMain { shadowOf(service).isStoppedBySelf }
        assertTrue(shadowOf(service).isForegroundStopped)
    }

    @Test fun leavingWhileASyncRunsAsksAndStopAndLeaveStopsIt() {
        // Port 0 lets the system pick a free port; the socket is never accepted, so the client
        // connects but gets no reply and the sync stays in flight.
        ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { silent ->
            storeServer(SyncServerProfile(id = "s", name = "Silent", host = "127.0.0.1", port = silent.localPort,
                username = "field", transport = Transport.HTTPS), "secret")
            vm = compose.startToSync().second
            NetworkGate.arm()
            compose.onNodeWithTag("sync_list").performScrollToNode(hasText("Sync Now"))
            compose.onNodeWithText("Sync Now").performClick()
            // Leaving only counts as mid-sync once the gate reports syncing, so this waits for
            // that first.
            compose.awaitMain { NetworkGate.syncing.value }

            compose.onNodeWithTag("sync_list").performScrollToNode(hasText("Open Peer-to-Peer Sharing"))
            compose.onNodeWithText("Open Peer-to-Peer Sharing").performClick()
            compose.onNodeWithText("Leave sync?").assertExists()
            compose.onNodeWithText("Stop and leave").performClick()
            compose.waitForIdle()
            compose.onNodeWithTag("sync_list").assertDoesNotExist()
            // The view model keeps the job handle, so a cancelled job shows the run was stopped
            // rather than finished.
            assertTrue(vm.syncJob!!.isCancelled)
            assertEquals(SyncStop.Reason.LEFT_SYNC_SCREEN, SyncStop.reason)
        }
    }
}
