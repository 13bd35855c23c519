/*
 * Checks NetworkGate's arming, its idle disarm and the top bar's TX chip, driving time by idling
 * Robolectric's main looper. NetworkGate is shared state, so each test first closes it, clears the
 * transfer and sync flags and restores the default policy.
 */
package com.quamevio.bastion.core.network

import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.quamevio.bastion.core.navigation.BastionTopBar
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NetworkGateTest {
    @get:Rule val compose = createComposeRule()

    /**
     * Without this, a gate left armed or transferring by an earlier test would change the next
     * one's timing.
     */
    @Before
    fun dark() {
        NetworkGate.disarm()
        NetworkGate.setTransferring(false)
        NetworkGate.setSyncing(false)
        NetworkGate.setPolicy(NetworkGatePolicy())
    }

    private fun hostTopBar() = compose.setContent {
        BastionTopBar(title = "SYNC", activeProfileName = "General", onProfileClick = {}, onSettingsClick = {})
    }

    /**
     * Runs the main looper's tasks that fall due within the given minutes, then lets Compose
     * settle.
     */
    private fun idle(minutes: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes))
        compose.waitForIdle()
    }

    @Test
    fun theChipShowsTxAndTheGateDisarmsItselfAfterTheIdleTime() {
        hostTopBar()
        NetworkGate.arm()
        NetworkGate.setTransferring(true)
        compose.onNodeWithText("TX").assertExists()
        // Twenty minutes pass with a transfer running, and the gate stays armed.
        idle(20)
        assertTrue("a transfer holds the idle timer off", NetworkGate.armed.value)
        NetworkGate.setTransferring(false)
        compose.onNodeWithText("TX").assertDoesNotExist()
        // After the transfer ends, the gate is still armed at 9 minutes and closed at 10, so the
        // idle time counts from the transfer's end.
        idle(9)
        assertTrue(NetworkGate.armed.value)
        idle(1)
        assertFalse(NetworkGate.armed.value)
        assertEquals(NetworkGate.DisarmReason.IDLE, NetworkGate.lastDisarmReason)
        // checkArmed reports a disarmed gate as a failed Result carrying
        // NetworkGateDisarmedException.
        assertTrue(NetworkGate.checkArmed().exceptionOrNull() is NetworkGateDisarmedException)
    }

    @Test
    fun aPolicyWithoutAutoDisarmStaysArmedUntilTheUserGoesDark() {
        // With disarmAfterTransmit off, an hour of idling leaves the gate armed; only an explicit
        // disarm closes it.
        NetworkGate.setPolicy(NetworkGatePolicy(disarmAfterTransmit = false))
        NetworkGate.arm()
        idle(60)
        assertTrue(NetworkGate.checkArmed().isSuccess)
        NetworkGate.disarm(NetworkGate.DisarmReason.LEFT_SYNC_SCREEN)
        assertEquals(NetworkGate.DisarmReason.LEFT_SYNC_SCREEN, NetworkGate.lastDisarmReason)
    }
}
