/*
 * Keeps one app-wide StateFlow telling whether the default network is up. The constructor seeds it
 * from the active network's internet capability, then a default-network callback sets it on
 * availability or loss. getInstance builds the single instance lazily, using double-checked
 * locking.
 */
package com.quamevio.bastion.core.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Lightweight, process-wide online/offline signal, driven by the system's
 * default network callback.
 */
class ConnectivityMonitor private constructor(context: Context) {

    private val _online = MutableStateFlow(false)
    val online: StateFlow<Boolean> = _online.asStateFlow()

    init {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        fun currentlyOnline(): Boolean {
            val nw = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(nw) ?: return false
            return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }

        // Seeded before the callback is registered, so any later callback event overwrites this
        // snapshot instead of being overwritten by it.
        _online.value = currentlyOnline()

        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { _online.value = true }
            override fun onLost(network: Network) { _online.value = false }
            override fun onUnavailable() { _online.value = false }
        })
    }

    companion object {
        @Volatile private var instance: ConnectivityMonitor? = null

        fun getInstance(context: Context): ConnectivityMonitor =
            instance ?: synchronized(this) {
                // The second null check inside the lock stops two racing threads from each
                // building a monitor; applicationContext avoids holding a shorter-lived context.
                instance ?: ConnectivityMonitor(context.applicationContext).also { instance = it }
            }
    }
}
