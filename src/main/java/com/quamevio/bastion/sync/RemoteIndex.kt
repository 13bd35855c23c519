package com.quamevio.bastion.sync

import com.quamevio.bastion.core.diagnostics.Diagnostics
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Reads and edits the `.bastion-index.json` kept in a remote directory.
 */
object RemoteIndex {

    private const val READ_ATTEMPTS = 3
    private const val RETRY_DELAY_MS = 400L

    /** A set read from the server, or the reason there wasn't one. */
    data class Outcome(val entries: Map<String, SyncIndex.Entry>?, val why: String? = null)

    /** Downloads the index in [dir] and reads it, or null when it could not be read. */
    suspend fun read(
        client: SyncClient,
        dir: String,
        workDir: File,
    ): Map<String, SyncIndex.Entry>? = readOutcome(client, dir, workDir).entries

    /** The same read, but an index that could not be read names the reason. */
    suspend fun readOutcome(client: SyncClient, dir: String, workDir: File): Outcome {
        workDir.mkdirs()
        // The time in the name keeps overlapping reads from sharing one staging file.
        val staged = File(workDir, ".idx-rd-" + System.nanoTime() + ".tmp")
        var why: String? = null
        try {
            val pulled = client.download(joinRemotePath(dir, ".bastion-index.json"), staged.absolutePath) { _, _ -> }
            if (pulled.isSuccess) {
                // Nothing came down: there is no index yet.
                if (!staged.exists()) return Outcome(emptyMap())
                val entries = SyncIndex.parseOrNull(staged.readText())
                return if (entries != null) Outcome(entries) else Outcome(null, "not a complete index")
            }
            val failure = pulled.exceptionOrNull()
            if (failure != null && failure.isMissingOnServer()) return Outcome(emptyMap())
            why = failure?.let { TransferErrors.outcome(it) } ?: "download failed"
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so a cancelled coroutine stops here instead of being
            // reported as a failed read and retried.
            throw cancelled
        } catch (failure: Exception) {
            if (failure.isMissingOnServer()) return Outcome(emptyMap())
            why = TransferErrors.outcome(failure)
        } finally {
            // This runs on every return, so the staged copy never outlives the read.
            staged.delete()
        }
        // The download failed: the listing tells whether there is an index at all.
        val listing = client.listRemote(dir)
        val listingError = listing.exceptionOrNull()
        if (listingError != null) {
            // A missing directory or a forbidden listing counts as no index; any other listing
            // error keeps the read unreadable and carries both reasons.
            return if (!listingError.isMissingOnServer() && listingError !is ForbiddenException) {
                Outcome(null, "$why; listing ${TransferErrors.outcome(listingError)}")
            } else {
                Outcome(emptyMap())
            }
        }
        // The index is listed but could not be read, so it counts as unreadable rather than empty;
        // an empty set here would let update write over it.
        if (listing.getOrThrow().any { it.name == ".bastion-index.json" }) return Outcome(null, why)
        return Outcome(emptyMap())
    }

    /** Puts the set in [dir] through [change] and writes it back when that changed it.
     *  Returns whether it did.
     *
     *  A read that fails is tried again a few times. When it still fails, [earlier] is
     *  changed and written instead; without it the index is left unchanged and an
     *  [IOException] is thrown. */
    suspend fun update(
        client: SyncClient,
        dir: String,
        module: String,
        workDir: File,
        earlier: Map<String, SyncIndex.Entry>? = null,
        change: (MutableMap<String, SyncIndex.Entry>) -> Unit,
    ): Boolean {
        var current: Map<String, SyncIndex.Entry>? = null
        var pulledWhy: String? = null
        for (attempt in 1..READ_ATTEMPTS) {
            val outcome = readOutcome(client, dir, workDir)
            current = outcome.entries
            pulledWhy = outcome.why
            if (current != null) break
            // No wait after the last attempt, so at most two waits of 400 ms.
            if (attempt < READ_ATTEMPTS) delay(RETRY_DELAY_MS)
        }
        if (current == null) {
            val event =
                if (earlier == null) {
                    "update ${Inventories.where(dir)} unreadable tries=$READ_ATTEMPTS $pulledWhy; left unchanged"
                } else {
                    "update ${Inventories.where(dir)} unreadable tries=$READ_ATTEMPTS $pulledWhy; written over the copy read before"
                }
            Diagnostics.event("inventory", event)
        }
        // A fresh read always wins; earlier is used only when every attempt failed.
        val existing = current ?: earlier
            ?: throw IOException("The server's list for ${dir.substringAfterLast('/')} could not be read \u2014 it was left unchanged")
        // A copy, so the change cannot alter existing and the comparison below can tell whether
        // anything changed.
        val next = LinkedHashMap(existing)
        change(next)
        // Nothing is uploaded when the change left the set as it was.
        if (next == existing) return false
        workDir.mkdirs()
        val staged = File(workDir, ".idx-up-" + System.nanoTime() + ".tmp")
        try {
            staged.writeText(SyncIndex.serialize(module, next))
            client.upload(staged.absolutePath, joinRemotePath(dir, ".bastion-index.json")) { _, _ -> }.getOrThrow()
        } finally {
            staged.delete()
        }
        return true
    }
}
