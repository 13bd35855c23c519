/*
 * Drives LanController against Robolectric's NSD shadow, with one controller announcing a service
 * and a second one discovering it. The test plays the platform by firing the discovery and resolve
 * listeners that the shadow captured. After each callback it reads the joiner's peers flow. A
 * resolved service adds a Peer carrying the resolved address and port, and a lost service removes
 * that Peer. A resolve refused as already active is retried on the main looper with a new
 * listener.
 */
package com.quamevio.bastion.sync.p2p

import android.app.Application
import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Same-network hosts through the platform's network service discovery (Robolectric's NSD shadow). */
@RunWith(RobolectricTestRunner::class)
class LanDiscoveryTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The shadow records every listener that LanController hands to the NsdManager, so the test
     * can fetch those listeners and call them directly.
     */
    private val nsd = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)

    @Test
    fun aHostAnnouncesItselfAndAJoinerListsItResolved() {
        val hosting = LanController(app)
        hosting.register(47820, "BASTION · Alpha")
        // The registration listener is looked up with an NsdServiceInfo built to match what
        // register announced: the same name, the same type and port 47820.
        val announced = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(
            NsdServiceInfo().apply { serviceName = "BASTION · Alpha"; serviceType = LanController.SERVICE_TYPE; port = 47820 })!!)
        assertEquals(47820, announced!!.port)

        val joiner = LanController(app)
        joiner.discover()
        val found = NsdServiceInfo().apply { serviceName = "BASTION · Alpha"; serviceType = LanController.SERVICE_TYPE }
        nsd.getDiscoveryListeners(LanController.SERVICE_TYPE)!!.single().onServiceFound(found)
        nsd.getResolveListeners(found)!!.single().onServiceResolved(
            NsdServiceInfo().apply { serviceName = "BASTION · Alpha"; host = InetAddress.getByName("127.0.0.1"); port = 47820 })
        assertEquals(listOf(LanController.Peer("BASTION · Alpha", "127.0.0.1", 47820)), joiner.peers.value)

        // Losing the service through the same found info, which has no host or port, is enough to
        // drop the resolved peer.
        nsd.getDiscoveryListeners(LanController.SERVICE_TYPE)!!.single().onServiceLost(found)
        assertEquals(emptyList<LanController.Peer>(), joiner.peers.value)

        // A host found while another resolves (one at a time before Android 14) is resolved again.
        val bravo = NsdServiceInfo().apply { serviceName = "BASTION · Bravo"; serviceType = LanController.SERVICE_TYPE }
        nsd.getDiscoveryListeners(LanController.SERVICE_TYPE)!!.single().onServiceFound(bravo)
        val refused = nsd.getResolveListeners(bravo)!!.single()
        refused.onResolveFailed(bravo, NsdManager.FAILURE_ALREADY_ACTIVE)
        // Idling the main looper for one second runs the retry that the controller posted after
        // the FAILURE_ALREADY_ACTIVE refusal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val again = nsd.getResolveListeners(bravo)!!.last()
        // The retry registers a fresh resolve listener, so the test takes the last one and checks
        // that it is not the refused one.
        assertNotSame(refused, again)
        again.onServiceResolved(NsdServiceInfo().apply { serviceName = "BASTION · Bravo"; host = InetAddress.getByName("127.0.0.2"); port = 47820 })
        assertEquals(listOf("BASTION · Bravo"), joiner.peers.value.map { it.name })
        // Both controllers are stopped so their listeners do not carry into later tests in the
        // same process.
        joiner.stop()
        hosting.stop()
    }
}
