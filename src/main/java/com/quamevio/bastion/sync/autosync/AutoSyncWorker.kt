package com.quamevio.bastion.sync.autosync

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.quamevio.bastion.modules.ToolNotices
import java.util.Calendar

/** Periodic background sync. Does nothing unless auto-sync is enabled and the
 *  current time is inside the configured window. All real work delegates to
 *  [AutoSyncRunner]; only a completed run that downloaded items is announced. */
class AutoSyncWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val prefs = applicationContext
            .getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)
        val config = AutoSyncConfig.load(prefs)
        // Returning success when disabled or outside the window leaves periodic work on its normal
        // schedule; the worker just runs again next period.
        if (!config.enabled) return Result.success()
        // Minute of day from 0 to 1439, e.g. 14:30 gives 14*60+30 = 870; the window test compares
        // against this, in local time.
        if (!config.inWindow(nowMinuteOfDay())) return Result.success() // outside the configured window

        val out = AutoSyncRunner.runOnce(applicationContext)
        if (out is AutoSyncRunner.Outcome.Done && out.filesDownloaded > 0) {
            notify("Auto-sync complete", "${out.filesDownloaded} item(s) synced.")
        }
        return Result.success()
    }

    private fun nowMinuteOfDay(): Int {
        val c = Calendar.getInstance()
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
    }

    private fun notify(title: String, text: String) {
        val ctx = applicationContext
        // Only shown when BASTION module notifications are turned on.
        if (!ToolNotices.preferenceOn(ctx, ToolNotices.Kind.BASTION)) return
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel with an existing id does nothing, so calling this before every notify
        // keeps the channel present.
        nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Auto-sync", NotificationManager.IMPORTANCE_LOW))
        val n = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(title).setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_LOW).setAutoCancel(true).build()
        // Missing notification permission throws SecurityException; it is swallowed so a sync that
        // already finished is still reported as success.
        try { NotificationManagerCompat.from(ctx).notify(NOTIFICATION_ID, n) } catch (_: SecurityException) {}
    }

    private companion object {
        const val CHANNEL_ID = "bastion_auto_sync"
        const val NOTIFICATION_ID = 4201
    }
}
