/*
 * Keeps an ongoing notification that mirrors NetworkGate's armed and transferring flows.
 * onStartCommand either disarms the gate for a Go Dark intent, or promotes the service to the
 * foreground and starts observe. observe combines the two flows in a coroutine scope owned by the
 * service. On every emission it reposts the ongoing notification, and on falling edges it posts
 * one-off event notifications. The Go Dark button is a PendingIntent that starts this same service
 * with ACTION_GO_DARK, so a tap comes back through onStartCommand. onDestroy cancels the scope,
 * which ends collection.
 */
package com.quamevio.bastion.sync

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import com.quamevio.bastion.core.network.NetworkGate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps background sync running while the network
 * gate is armed.
 *
 * It shows a persistent notification ("Network gate armed", or "Sync in
 * progress" during a transfer) that carries the **Go Dark** action, which
 * disarms the gate. It also posts low-importance event notifications while
 * the app is in the background.
 */
class SyncForegroundService : Service() {

    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope; the scope lives until
     * onDestroy cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** The running collector, if any; a repeated start reuses it. */
    private var observer: Job? = null

    /**
     * Binding isn't supported; the service is driven only by start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // "Go Dark": disarming is always allowed, synchronously.
        if (intent?.action == ACTION_GO_DARK) {
            // This branch returns before startForeground and observe, so a Go Dark tap only
            // disarms and starts no collector.
            NetworkGate.disarm()
            return START_NOT_STICKY
        }
        ensureChannel()
        // FOREGROUND_SERVICE_TYPE_DATA_SYNC exists from API 29 (Q); below that, 0 is passed and
        // ServiceCompat ignores the type.
        val kind = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        } else {
            0
        }
        // ensureChannel runs first because this notification is built on CHANNEL_ID; the initial
        // title comes from the transferring value at this moment.
        ServiceCompat.startForeground(
            this,
            FG_ID,
            foregroundNotification(NetworkGate.transferring.value),
            kind,
        )
        // Launches a collector in scope that runs until onDestroy cancels it.
        observe()
        // Not sticky: a killed service doesn't restart on its own.
        return START_NOT_STICKY
    }

    private fun observe() {
        if (observer?.isActive == true) return
        observer = scope.launch {
            // Edges of the gate's armed/transferring state across emissions.
            var prevArmed = false
            // Both flags start false, so a first emission with false values posts nothing; only a
            // true-to-false change seen by this collector counts.
            var prevTransferring = false
            // combine emits the latest pair whenever either flow changes; for example (true,true)
            // then (true,false) posts "Sync finished".
            combine(NetworkGate.armed, NetworkGate.transferring) { armed, transferring ->
                armed to transferring
            }.collect { (armed, transferring) ->
                if (prevTransferring && !transferring) {
                    // A sync finished; generic text only.
                    notify(DONE_ID, "Sync finished", "Background sync finished.")
                }
                // Both checks can fire on one emission: (true,true) followed by (false,false)
                // posts "Sync finished" and then "Network gate closed".
                if (prevArmed && !armed) {
                    // The gate just disarmed: tell an off-screen user why traffic stopped.
                    notify(CLOSED_ID, "Network gate closed", "Closed for security.")
                }
                // Disarmed (Go Dark or auto-disarm): the ongoing notification goes with the service.
                if (!armed) {
                    ServiceCompat.stopForeground(this@SyncForegroundService, ServiceCompat.STOP_FOREGROUND_REMOVE)
                    stopSelf()
                    return@collect
                }
                // The previous values are updated before reposting, so the next emission compares
                // against this one.
                prevArmed = armed
                prevTransferring = transferring
                // Posting under FG_ID replaces the ongoing notification in place, which switches
                // its title and text between the armed and transmitting states.
                try {
                    (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                        .notify(FG_ID, foregroundNotification(transferring))
                } catch (e: SecurityException) {
                    // POST_NOTIFICATIONS denied: don't crash — the sync still runs.
                }
            }
        }
    }

    /**
     * Builds the foreground notification. Its action is the Go Dark
     * PendingIntent, routed back to this service.
     */
    private fun foregroundNotification(transferring: Boolean): Notification {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent on every rebuild;
        // FLAG_IMMUTABLE stops the receiver from altering the intent.
        val goDark = PendingIntent.getService(
            this,
            0,
            Intent(this, SyncForegroundService::class.java).setAction(ACTION_GO_DARK),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The content text is a state prefix plus policy.describeDisarm(), for example "Armed — "
        // followed by that description.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(if (transferring) "Sync in progress" else "Network gate armed")
            .setContentText(
                (if (transferring) "Transmitting \u2014 " else "Armed \u2014 ") +
                    NetworkGate.policy.describeDisarm(),
            )
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .addAction(android.R.drawable.ic_lock_power_off, "Go Dark", goDark)
            .build()
    }

    /** Posts a dismissable event notification; failures to post are ignored. */
    private fun notify(id: Int, title: String, text: String) {
        ensureChannel()
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(title)
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setAutoCancel(true)
            .build()
        // runCatching swallows any exception from posting, including a SecurityException when
        // notification permission is denied.
        runCatching { nm().notify(id, notification) }
    }

    private fun nm(): NotificationManager =
        getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    /**
     * This is called on every start and before every event post; re-creating a channel with an
     * existing ID doesn't reset the user's changes to it.
     */
    private fun ensureChannel() {
        // LOW importance: silent, no heads-up — an ambient gate indicator,
        // not an alert.
        nm().createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Background sync",
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
    }

    override fun onDestroy() {
        // Cancelling the scope stops the flow collector, so no notifications are posted after
        // destruction.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        /**
         * Action of the notification's "Go Dark" button; handled in
         * [onStartCommand] by disarming the gate.
         */
        const val ACTION_GO_DARK: String =
            "com.quamevio.bastion.GO_DARK"

        /** The armed/syncing indicator ("Network gate armed" / "Sync in progress"). */
        private const val FG_ID = 4301

        /** The *done* event notification. */
        private const val DONE_ID = 4302

        /** The *closed for security* disarm-event notification. */
        private const val CLOSED_ID = 4303
        /**
         * The ongoing notification and the event notifications share this one low-importance
         * channel.
         */
        private const val CHANNEL_ID = "bastion_bg_sync"

        /** Starts the foreground service. */
        fun start(context: Context) {
            // On API 26+, the service must call startForeground soon after this, which
            // onStartCommand does on every path except Go Dark.
            ContextCompat.startForegroundService(
                context,
                Intent(context, SyncForegroundService::class.java),
            )
        }

    }
}
