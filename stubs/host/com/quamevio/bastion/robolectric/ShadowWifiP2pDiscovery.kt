/*
 * Stands in for Wi-Fi Direct peer discovery, which Robolectric's ShadowWifiP2pManager leaves to the
 * real framework (it needs the system's Wi-Fi service): discoverPeers answers its listener (success,
 * or the reason set in [failNext]) and, when devices are [nearby], announces them with the platform's
 * WIFI_P2P_PEERS_CHANGED_ACTION broadcast; requestPeers answers with those devices. Everything else
 * is Robolectric's own shadow. Use with @Config(shadows = [ShadowWifiP2pDiscovery::class]).
 */
package com.quamevio.bastion.robolectric

import android.content.Context
import android.content.Intent
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pManager
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowWifiP2pManager

@Implements(WifiP2pManager::class)
class ShadowWifiP2pDiscovery : ShadowWifiP2pManager() {

    @Implementation
    protected fun discoverPeers(channel: WifiP2pManager.Channel, listener: WifiP2pManager.ActionListener?) {
        val reason = failNext
        failNext = null
        main.post {
            if (reason != null) {
                listener?.onFailure(reason)
                return@post
            }
            listener?.onSuccess()
            if (nearby.isNotEmpty()) {
                val context = ApplicationProvider.getApplicationContext<Context>()
                context.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION).setPackage(context.packageName))
            }
        }
    }

    @Implementation
    protected fun requestPeers(channel: WifiP2pManager.Channel, listener: WifiP2pManager.PeerListListener?) {
        val peers = WifiP2pDeviceList(ArrayList(nearby))
        main.post { listener?.onPeersAvailable(peers) }
    }

    companion object {
        private val main = Handler(Looper.getMainLooper())

        /** Devices in range, found by the next discovery. */
        val nearby = mutableListOf<WifiP2pDevice>()

        /** The failure reason (e.g. [WifiP2pManager.BUSY]) the next discovery answers with. */
        var failNext: Int? = null

        fun device(name: String, address: String) = WifiP2pDevice().apply {
            deviceName = name
            deviceAddress = address
        }

        @Resetter
        @JvmStatic
        fun resetDiscovery() {
            nearby.clear()
            failNext = null
        }
    }
}
