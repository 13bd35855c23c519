package com.quamevio.bastion.modules

import android.content.Context
import android.util.Log
import com.quamevio.bastion.database.BastionDatabase
import com.quamevio.bastion.sync.SyncHistoryRepository
import com.quamevio.bastion.sync.model.SyncHistoryEntry
import com.quamevio.bastion.sync.model.SyncOutcome
import com.quamevio.bastion.sync.model.Transport
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking

/**
 * Runs the automatic hand-over that fires when a tool is let in.
 */
object ModuleDataLetIn {

    /** The server name the history shows for a tool-data hand-over. */
    const val LOG_SERVER_ID = "This device"

    /** The label the history shows for a tool-data hand-over. */
    const val LOG_LABEL = "Tool data"

    private const val TAG = "ModuleDataLetIn"

    /**
     * Hands the tool's data over on a background daemon thread. A hand-over that logged items
     * or produced errors is recorded in the sync history.
     */
    fun handOver(context: Context, moduleId: String) {
        // Only the application context is kept, since the thread can outlive the caller.
        val app = context.applicationContext
        // A daemon thread does not keep the process alive.
        thread(isDaemon = true, name = "module-data-let-in") {
            try {
                runBlocking {
                    // Offer the tool notice unless the tool declares its data personal-only.
                    val packageName = packageNameOf(app, moduleId)
                    val shareability = if (packageName == null) {
                        null
                    } else {
                        (ModuleHost.get(app).data.profile(packageName) as? ModuleData.Result.Ok)
                            ?.value?.shareability
                    }
                    // A missing package or a failed profile lookup leaves shareability null, so no
                    // notice is offered.
                    if (shareability != null && shareability != "PERSONAL_ONLY") {
                        ToolNotices.offer(app)
                    }
                    // Timing starts after the notice step, so durationMs covers only the hand-over
                    // itself.
                    val started = System.currentTimeMillis()
                    val outcome = ModuleDataHandOver.of(app).run(moduleId)
                    // A hand-over that logged nothing and hit no errors leaves no history entry.
                    if (outcome.log.isEmpty() && outcome.errors.isEmpty()) return@runBlocking

                    val history = SyncHistoryRepository(
                        BastionDatabase.getInstance(app).syncHistoryDao()
                    )
                    // errorMessage stays null without errors; otherwise the errors are joined one
                    // per line, and any error marks the outcome PARTIAL.
                    history.add(
                        SyncHistoryEntry(
                            timestamp = started,
                            serverId = LOG_SERVER_ID,
                            transport = Transport.SFTP,
                            filesUploaded = 0,
                            filesDownloaded = 0,
                            bytesTransferred = 0L,
                            durationMs = System.currentTimeMillis() - started,
                            outcome = if (outcome.errors.isEmpty()) SyncOutcome.SUCCESS else SyncOutcome.PARTIAL,
                            errorMessage = outcome.errors.takeIf { it.isNotEmpty() }?.joinToString("\n"),
                            label = LOG_LABEL,
                            items = outcome.log,
                        )
                    )
                }
            } catch (e: Exception) {
                // Only the exception type is logged. A failure anywhere, including the history
                // write, ends here without a retry.
                Log.w(TAG, "hand-over after let-in failed: ${e.javaClass.simpleName}")
            }
        }
    }

    /**
     * The package this module built, or null when no module with that id is installed.
     */
    internal fun packageNameOf(context: Context, moduleId: String): String? =
        ModuleHost.get(context).scanner.scan()
            .find { it.moduleId == moduleId }?.packageName
}
