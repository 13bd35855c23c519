package com.quamevio.bastion.sync.p2p

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pManager
import androidx.core.content.ContextCompat
import java.net.InetAddress
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Offline device-to-device transport over Wi-Fi Direct.
 * No router, no telecom signal: two devices link directly over Wi-Fi P2P. One hosts a
 * group and becomes the group owner; the other discovers and connects to its peer list.
 *
 * Handshake: connect → [WifiP2pManager.requestConnectionInfo] yields the group-owner
 * address, which is surfaced through [session].
 */
class WifiDirectController(context: Context) {

    enum class Role { IDLE, HOSTING, DISCOVERING, CONNECTED }

    /** Lightweight view of a discovered peer. */
    data class Peer(val name: String, val address: String)

    /** Connection info surfaced to the UI. */
    data class Session(
        val isGroupOwner: Boolean,
        val groupOwnerAddress: String?,
        val networkName: String?,
    )

    private val appContext = context.applicationContext
    // Null on a device without Wi-Fi Direct; start() then reports it instead of failing.
    private val manager = appContext.getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager
    private var channel: WifiP2pManager.Channel? = null
    private var receiver: BroadcastReceiver? = null

    private val _role = MutableStateFlow(Role.IDLE)
    val role: StateFlow<Role> = _role.asStateFlow()
    private val _peers = MutableStateFlow<List<Peer>>(emptyList())
    val peers: StateFlow<List<Peer>> = _peers.asStateFlow()
    private val _session = MutableStateFlow<Session?>(null)
    val session: StateFlow<Session?> = _session.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    fun start() {
        // Calling this a second time is a no-op until stop() clears the channel.
        if (channel != null) return
        val manager = manager ?: run { _error.value = "Wi-Fi Direct isn't available on this device."; return }
        channel = manager.initialize(appContext, appContext.mainLooper, null)
        val r = P2pReceiver()
        val filter = IntentFilter().apply {
            addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
        }
        ContextCompat.registerReceiver(appContext, r, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        receiver = r
    }

    /**
     * teardown() must run before the channel is cleared, because it returns early without a
     * channel.
     */
    fun stop() {
        teardown()
        // unregisterReceiver throws if the receiver is not registered, so a failure here must not
        // stop the reset below.
        receiver?.let { runCatching { appContext.unregisterReceiver(it) } }
        receiver = null
        runCatching { channel?.close() }
        channel = null
        _role.value = Role.IDLE
        _peers.value = emptyList()
        _session.value = null
    }

    /** Host a group on this device (it becomes the group owner). */
    fun host() {
        val ch = channel ?: return
        _error.value = null
        manager?.createGroup(ch, action("Could not start hosting") {
            _role.value = Role.HOSTING
        })
    }

    /** Scan for nearby peers. */
    fun discover() {
        val ch = channel ?: return
        _error.value = null
        manager?.discoverPeers(ch, action("Could not scan for devices") {
            _role.value = Role.DISCOVERING
        })
    }

    /** Connect to a selected peer; this device becomes the client. */
    fun connect(peer: Peer) {
        val ch = channel ?: return
        val config = WifiP2pConfig().apply { deviceAddress = peer.address }
        // Role is not changed here. CONNECTED is set only when a connection broadcast reports a
        // formed group with this device as client.
        manager?.connect(ch, config, action("Could not connect to ${peer.name}") {})
    }

    /** Close the group / disconnect this device from its peer. */
    fun teardown() {
        val ch = channel ?: return
        // Removal failures are ignored, and role and session are reset whether or not the removal
        // succeeds.
        manager?.removeGroup(ch, action(null) {})
        _role.value = Role.IDLE
        _session.value = null
    }

    // ── internals ──────────────────────────────────────────────────────────────

    // A null failMessage means failures are ignored silently.
    private fun action(failMessage: String?, onSuccess: () -> Unit) =
        object : WifiP2pManager.ActionListener {
            override fun onSuccess() = onSuccess()
            override fun onFailure(reason: Int) {
                // Produces messages like "Could not scan for devices (code 2)".
                failMessage?.let { _error.value = "$it (code $reason)" }
            }
        }

    private inner class P2pReceiver : BroadcastReceiver() {
        @Suppress("MissingPermission")
        override fun onReceive(context: Context?, intent: Intent?) {
            // Broadcasts arriving after stop() has cleared the channel are ignored.
            val ch = channel ?: return
            when (intent?.action) {
                WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION ->
                    manager?.requestPeers(ch) { list ->
                        _peers.value = list.deviceList.map { Peer(it.deviceName ?: it.deviceAddress, it.deviceAddress) }
                    }
                WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION ->
                    manager?.requestConnectionInfo(ch) { info ->
                        if (info.groupFormed) {
                            _session.value = Session(
                                isGroupOwner = info.isGroupOwner,
                                groupOwnerAddress = info.groupOwnerAddress?.hostAddress,
                                networkName = null,
                            )
                            // Only the client side moves to CONNECTED. The group owner keeps
                            // HOSTING, so the disconnect branch below never resets an owner's role
                            // or session.
                            if (!info.isGroupOwner) {
                                _role.value = Role.CONNECTED
                            } else {
                                // Group-owner side: add the group's network name to the session.
                                manager?.requestGroupInfo(ch) { g ->
                                    _session.value = _session.value?.copy(networkName = g?.networkName)
                                }
                            }
                        } else if (_role.value == Role.CONNECTED) {
                            _session.value = null
                            _role.value = Role.IDLE
                        }
                    }
            }
        }
    }

    companion object {
        /** The fixed Wi-Fi P2P group-owner IP. */
        val GROUP_OWNER_ADDRESS: InetAddress = InetAddress.getByName("192.168.49.1")
    }
}
