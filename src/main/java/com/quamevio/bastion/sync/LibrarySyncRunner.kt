/*
 * Downloads the documents a sync server lists in its manifest and imports them into the local
 * library. Only entries in a supported format whose hash differs from the one recorded at the last
 * pull are fetched. A per-server index kept in shared preferences stores the hash of each handled
 * entry, so later pulls skip unchanged files. pull drives the run: it marks the network gate busy,
 * connects, lists, then downloads and imports each file through a staging folder. A history entry
 * is written on success, failure and cancellation, and the gate and connection are released last.
 */
package com.quamevio.bastion.sync

import android.content.SharedPreferences
import android.net.Uri
import com.quamevio.bastion.core.license.LicenseManager
import com.quamevio.bastion.core.network.NetworkGate
import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.library.ImportHandler
import com.quamevio.bastion.library.ImportResult
import com.quamevio.bastion.library.model.DocumentFormat
import com.quamevio.bastion.sync.model.SyncHistoryEntry
import com.quamevio.bastion.sync.model.SyncOutcome
import com.quamevio.bastion.sync.model.SyncProgress
import com.quamevio.bastion.sync.model.SyncServerProfile
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Pulls the document library from a sync server and imports each new or changed document
 * through the [ImportHandler], recording the run in the sync history.
 */
class LibrarySyncRunner(
    private val clientFactory: (SyncServerProfile) -> LibrarySyncClient,
    private val prefs: SharedPreferences,
    private val filesDir: File,
    private val importHandler: ImportHandler,
    private val historyRepo: SyncHistoryRepository
) {
    /**
     * Shares prefs with the licence check; entries are keyed by server id, SCOPE and the "library"
     * section.
     */
    private val syncIndex = SyncIndexStore(prefs)

    /** Adopting the sender's folder layout applies when enabled in settings or when the enterprise licence is unlocked. */
    private fun adoptLayoutEnabled(): Boolean {
        val requested = prefs.getBoolean("sync_adopt_incoming_layout", false)
        // Called once per imported file, so a settings change during a run affects the files that
        // follow.
        return requested || LicenseManager(prefs).isEnterpriseUnlocked()
    }

    /**
     * Returns the history entry for the run, and other exceptions become a FAILED entry instead of
     * propagating. Cancellation is recorded and then rethrown. onTier gets the value from connect,
     * and onStats fires only when the run completes normally.
     */
    suspend fun pull(
        server: SyncServerProfile,
        activeProfile: OperationalProfile,
        onTier: ((String?) -> Unit)? = null,
        onStats: ((SyncRunner.PullStats) -> Unit)? = null,
        onProgress: (SyncProgress) -> Unit
    ): SyncHistoryEntry {
        // Used for the history timestamp and duration, so it includes connect and manifest time,
        // unlike startTime below.
        val startedAt = System.currentTimeMillis()
        // Counts files attempted and feeds progress only; the history's filesDownloaded uses
        // imported.
        var filesDownloaded = 0
        var bytesTransferred = 0L
        // Sizes of failed or rejected files, kept so the progress total still advances past them.
        var bytesFailed = 0L
        var imported = 0
        var duplicates = 0
        var skipped = 0
        val errors = mutableListOf<String>()
        val client = clientFactory(server)

        NetworkGate.setTransferring(true)
        try {
            onProgress(SyncProgress("Connecting", server.host))
            // getOrThrow turns a failed connect or listing into an exception, which yields a
            // FAILED entry.
            val tier = client.connect(server).getOrThrow()
            onTier?.invoke(tier)
            val manifest = client.listManifest().getOrThrow()

            // Only entries in a supported document format are candidates for transfer.
            val eligible = manifest.entries.filter {
                DocumentFormat.fromFileName(it.path.substringAfterLast('/')) != null
            }
            // Open the folder batch with the parent directories of every manifest entry.
            importHandler.beginFolderBatch(manifest.entries.map { it.path.split('/').dropLast(1).filter(String::isNotBlank) })

            // Compare each remote hash to the one recorded at the last pull from this server.
            val remoteIds = manifest.entries.associate { it.path to SyncIndex.Entry(it.md5, it.sizeBytes) }
            val synced = syncIndex.load(server.id, SCOPE, "library")
            // A path never recorded passes null as the previous hash.
            val incoming = eligible.filter { SyncIndex.shouldTransfer(it.path, synced[it.path]?.md5, remoteIds, true) }
            // For example, 10 eligible entries with 3 to transfer give 7 skipped.
            skipped += eligible.size - incoming.size
            val totalBytes = incoming.sumOf { it.sizeBytes }
            val stagingDir = File(filesDir, "sync/incoming").also { it.mkdirs() }
            val startTime = System.currentTimeMillis()
            fun reportFile(name: String, fileBytesDone: Long) {
                // Finished bytes, failed bytes and the current file's partial bytes together.
                val done = bytesTransferred + bytesFailed + fileBytesDone
                val elapsed = System.currentTimeMillis() - startTime
                // ETA in milliseconds. For example, 250 of 1000 bytes after 2000 ms gives 750 *
                // 2000 / 250 = 6000. The guards keep done above zero, so there is no division by
                // zero.
                val eta = if (elapsed > 1000 && done in 1..<totalBytes) (totalBytes - done) * elapsed / done else null
                // Bytes per second; 250 bytes after 2000 ms gives 125.
                val speed = if (elapsed > 1000 && done > 0) done * 1000 / elapsed else null
                onProgress(SyncProgress("Library", name, filesDownloaded, incoming.size, done, totalBytes, eta, speed))
            }

            // Files are handled one at a time, so the staging path is reused after each delete.
            for (entry in incoming) {
                filesDownloaded++
                val fileName = entry.path.substringAfterLast('/')
                // The entry's parent directories travel with the import.
                val directories = entry.path.split('/').dropLast(1).filter { it.isNotBlank() }
                reportFile(fileName, 0)
                val dest = File(stagingDir, fileName)
                try {
                    client.download(entry.path, dest.absolutePath) { fileBytesDone, _ -> reportFile(fileName, fileBytesDone) }.getOrThrow()
                    // Success and Duplicate record the hash and count as transferred bytes.
                    // Rejected records the hash but counts as failed. Failed records nothing, so
                    // that file is tried again on the next pull.
                    when (val r = importHandler.importFromSync(Uri.fromFile(dest), activeProfile, directories, fileName, adoptLayoutEnabled())) {
                        is ImportResult.Success -> {
                            imported++
                            recordIndex(server.id, entry)
                            bytesTransferred += entry.sizeBytes
                        }
                        is ImportResult.Duplicate -> {
                            // Duplicates also count as imported, which is why the stats subtract
                            // them for newFiles.
                            duplicates++
                            imported++
                            recordIndex(server.id, entry)
                            bytesTransferred += entry.sizeBytes
                        }
                        // Rejected files are still recorded so an unchanged entry is not pulled again.
                        is ImportResult.Rejected -> { recordIndex(server.id, entry); bytesFailed += entry.sizeBytes; errors += "$fileName: ${r.reason}" }
                        is ImportResult.Failed -> { bytesFailed += entry.sizeBytes; errors += "$fileName: ${r.reason}" }
                    }
                } catch (c: CancellationException) {
                    // Rethrown so cancellation reaches the outer handler instead of becoming a
                    // per-file error.
                    throw c
                } catch (e: Exception) {
                    bytesFailed += entry.sizeBytes
                    // A download or import error affects only this file, and the loop continues.
                    errors += "$fileName: ${e.message ?: "download failed"}"
                } finally {
                    // Runs on every outcome, including cancellation, so no staged copy is left
                    // behind.
                    dest.delete()
                }
            }

            // Any per-file error makes the run PARTIAL, even if nothing else failed.
            val outcome = if (errors.isEmpty()) SyncOutcome.SUCCESS else SyncOutcome.PARTIAL
            val entry = SyncHistoryEntry(
                timestamp = startedAt,
                serverId = server.id,
                transport = server.transport,
                filesDownloaded = imported,
                filesUploaded = 0,
                bytesTransferred = bytesTransferred,
                durationMs = System.currentTimeMillis() - startedAt,
                outcome = outcome,
                errorMessage = errors.takeIf { it.isNotEmpty() }?.joinToString("\n")
            )
            historyRepo.add(entry)

            // For example, 5 imported with 2 duplicates reports 3 new files.
            onStats?.invoke(SyncRunner.PullStats(newFiles = imported - duplicates, duplicates = duplicates, skippedUnchanged = skipped))

            return entry
        } catch (e: CancellationException) {
            // NonCancellable lets the history write finish even though this coroutine is already
            // cancelled.
            withContext(NonCancellable) {
                historyRepo.add(
                    SyncHistoryEntry(
                        timestamp = startedAt,
                        serverId = server.id,
                        transport = server.transport,
                        filesDownloaded = imported,
                        filesUploaded = 0,
                        bytesTransferred = bytesTransferred,
                        durationMs = System.currentTimeMillis() - startedAt,
                        outcome = SyncOutcome.PARTIAL,
                        errorMessage = "Cancelled by user"
                    )
                )
            }
            throw e
        } catch (e: Exception) {
            // Counters hold whatever progress was made before the failure.
            val entry = SyncHistoryEntry(
                timestamp = startedAt,
                serverId = server.id,
                transport = server.transport,
                filesDownloaded = imported,
                filesUploaded = 0,
                bytesTransferred = bytesTransferred,
                durationMs = System.currentTimeMillis() - startedAt,
                outcome = SyncOutcome.FAILED,
                errorMessage = e.message ?: e::class.java.simpleName
            )
            withContext(NonCancellable) {
                historyRepo.add(entry)
            }
            // Returned rather than thrown, so callers see failures only through the entry's
            // outcome.
            return entry
        } finally {
            // Runs on every path, so the gate is reset and the client disconnected after
            // cancellation too.
            NetworkGate.setTransferring(false)
            client.disconnect()
        }
    }

    private fun recordIndex(serverId: String, entry: LibrarySyncClient.Entry) {
        // Entries without a hash are never recorded, so they stay eligible on every pull.
        if (entry.md5.isBlank()) return
        syncIndex.put(serverId, SCOPE, "library", entry.path, SyncIndex.Entry(md5 = entry.md5, size = entry.sizeBytes))
    }

    companion object {
        /**
         * Keeps this runner's index entries separate from other scopes in the shared store.
         */
        private const val SCOPE = "ptg-library"
    }
}
