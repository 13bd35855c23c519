/*
 * Checks auto-sync along two paths: the schedule dialog on the Sync tab turning into WorkManager's
 * unique periodic work, and AutoSyncWorker syncing against a local SFTP server. runWorker builds
 * WorkerParameters by hand, with fresh executors and progress and foreground updaters that finish
 * at once, then awaits doWork on the test thread, so WorkManager never schedules the run. The
 * second test first shows AutoSyncRunner refusing a profile without a stored host key fingerprint.
 * It then stores the server's fingerprint and expects success and one summary notification.
 */
package com.quamevio.bastion.sync.autosync

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.DefaultWorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.quamevio.bastion.standin.SftpServerStandIn
import com.quamevio.bastion.sync.KeystoreCredentialStore
import com.quamevio.bastion.sync.SyncServerProfileRepository
import com.quamevio.bastion.sync.fillServer
import com.quamevio.bastion.sync.model.SyncServerProfile
import com.quamevio.bastion.sync.startToSync
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Auto-sync: the schedule saved on the Sync tab enqueues the work; the worker syncs the default server. */
// No size qualifier: with one, Robolectric never settles a dialog that holds a text field (robolectric#8460).
@RunWith(RobolectricTestRunner::class)
class AutoSyncJobTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Read through the context on each access.
     */
    private val prefs get() = context.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)

    /**
     * An already finished future, so the worker's progress and foreground updates complete at
     * once.
     */
    @Suppress("UNCHECKED_CAST")
    private fun done() = Futures.immediateVoidFuture() as ListenableFuture<Void>

    /** Runs the worker once, as WorkManager would. */
    private fun runWorker(): ListenableWorker.Result {
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 1, 0,
            Executors.newSingleThreadExecutor(), Dispatchers.Default,
            WorkManagerTaskExecutor(Executors.newSingleThreadExecutor()), DefaultWorkerFactory,
            { _, _, _ -> done() }, { _, _, _ -> done() },
        )
        // runBlocking holds the test until the worker returns its Result.
        return runBlocking { AutoSyncWorker(context, params).doWork() }
    }

    @Test fun savingTheScheduleEnqueuesThePeriodicWork() {
        compose.startToSync()
        compose.onNodeWithTag("sync_list").performScrollToNode(hasText("Edit schedule…"))
        compose.onNodeWithText("Edit schedule…").performClick()
        // Only the enabled switch is touched, so every other value is the dialog's default, giving
        // a period of 30 × 60,000 = 1,800,000 ms.
        compose.onNodeWithTag("autosync_enabled").performClick()
        compose.onNodeWithText("Save schedule").performClick()
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork(AutoSyncScheduler.WORK_NAME).get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
        assertEquals(30 * 60_000L, work.single().periodicityInfo?.repeatIntervalMillis)
    }

    @Test fun theWorkerSyncsThePinnedDefaultServerAndRefusesAnUnpinnedOne() {
        // A window from minute 0 to 1439 covers the whole day, so the time of the run never keeps
        // the worker from syncing.
        AutoSyncConfig.save(prefs, AutoSyncConfig(enabled = true, windowStartMin = 0, windowEndMin = 1439, intervalMin = 15))
        val servers = SyncServerProfileRepository(prefs, KeystoreCredentialStore(prefs))
        SftpServerStandIn(tmp.newFolder("server").also(::fillServer)).use { server ->
            val home = SyncServerProfile(id = "home", name = "Home", host = "127.0.0.1", port = server.port, username = "field")
            servers.save(home, "secret", null)
            // The profile was saved without hostKeyFingerprint, so runOnce refuses it as Untrusted
            // before syncing.
            assertEquals(AutoSyncRunner.Outcome.Untrusted, runBlocking { AutoSyncRunner.runOnce(context) })

            servers.updateFingerprint("home", server.fingerprint)
            assertEquals(ListenableWorker.Result.success(), runWorker())
            val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
            // Four items, because fillServer put one book, one map file, one waypoint file and one
            // annotation layer on the server.
            assertEquals("4 item(s) synced.", posted.single().extras.getString("android.text"))
        }
    }
}
