package com.quamevio.bastion.sync.autosync

import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

/**
 * Owns the single unique periodic work. `apply(config)` is idempotent: disabled cancels, enabled
 * enqueues at `maxOf(15, intervalMin)` minutes with an UPDATE policy so changing the interval
 * reschedules in place.
 */
object AutoSyncScheduler {
    /**
     * apply and cancel address this one name, so at most one periodic job exists.
     */
    const val WORK_NAME = "bastion_auto_sync"

    fun apply(context: Context, config: AutoSyncConfig) {
        val wm = WorkManager.getInstance(context)
        if (!config.enabled) {
            wm.cancelUniqueWork(WORK_NAME)
            return
        }
        // WorkManager's periodic minimum is 15 minutes. For example, intervalMin 5 becomes 15,
        // while 30 stays 30.
        val request = PeriodicWorkRequestBuilder<AutoSyncWorker>(
            maxOf(15L, config.intervalMin.toLong()),
            TimeUnit.MINUTES,
        )
            // Always requires a connected network.
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .build()
        // UPDATE replaces the existing request's settings in place, so repeated calls never add a
        // second job.
        wm.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request)
    }

    fun cancel(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
    }
}
