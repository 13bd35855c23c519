/*
 * Checks WifiDirectController against ShadowWifiP2pDiscovery. A discover call lists the shadow's
 * nearby devices as peers and sets the DISCOVERING role. A failure code queued on the shadow
 * surfaces as an error message that carries the code, and stop clears the peers. Results arrive
 * through the main looper, so each discover is followed by settle.
 */
package com.quamevio.bastion.sync.p2p

import android.app.Application
import android.net.wifi.p2p.WifiP2pManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.robolectric.ShadowWifiP2pDiscovery
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The joiner's Wi-Fi Direct scan, as P2pSessionManager.startJoining starts it, on the platform's P2P manager. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWifiP2pDiscovery::class])
class WifiDirectDiscoveryTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun settle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun discoveryListsNearbyHostsAndReportsAFailedScan() {
        val controller = WifiDirectController(app)
        controller.start()
        // The device is added after start but before discover, so the scan itself is what reports
        // it.
        ShadowWifiP2pDiscovery.nearby += ShadowWifiP2pDiscovery.device("BASTION Alpha", "02:00:00:00:00:01")
        controller.discover()
        settle()
        assertEquals(WifiDirectController.Role.DISCOVERING, controller.role.value)
        assertEquals(listOf(WifiDirectController.Peer("BASTION Alpha", "02:00:00:00:00:01")), controller.peers.value)

        // failNext makes the next discover request fail with BUSY.
        ShadowWifiP2pDiscovery.failNext = WifiP2pManager.BUSY
        controller.discover()
        settle()
        assertEquals("Could not scan for devices (code ${WifiP2pManager.BUSY})", controller.error.value)

        controller.stop()
        // stop empties the peers list as well as ending the scan.
        assertEquals(emptyList<WifiDirectController.Peer>(), controller.peers.value)
    }
}
