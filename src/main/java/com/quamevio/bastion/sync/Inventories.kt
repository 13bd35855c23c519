package com.quamevio.bastion.sync

import com.quamevio.bastion.core.diagnostics.Diagnostics
import com.quamevio.bastion.sync.model.RemoteFile
import java.io.File
import java.time.Instant
import kotlinx.coroutines.delay

/**
 * Reads what a folder holds on the server. It retries failures with a short back-off and logs
 * how long each outcome took.
 */
class Inventories(
    private val workDir: File,
    private val memory: InventoryMemory? = null,
    private val serverId: String? = null,
    private val delaysMs: List<Long> = DELAYS_MS,
    /** When, on this device. */
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * What this folder holds on the server, read now.
     *
     * `null` means the server could not be read: every try failed, or hosting was refused.
     *
     * A good read is remembered, so a later failure can fall back on it with its age.
     */
    suspend fun fresh(client: SyncClient, dir: String): Map<String, SyncIndex.Entry>? {
        val started = clock()
        var why: String? = null
        for (attempt in 0..delaysMs.size) {
            if (attempt > 0) delay(delaysMs[attempt - 1])
            val outcome = RemoteIndex.readOutcome(client, dir, workDir)
            val entries = outcome.entries
            if (entries != null) {
                Diagnostics.event(TAG, "read ${where(dir)} ok entries=${entries.size} ms=${clock() - started} tries=${attempt + 1}")
                val remembered = withKeptTitles(dir, entries)
                if (memory != null && serverId != null) memory.save(serverId, dir, remembered, clock())
                return remembered
            }
            why = outcome.why
            if (client.hosting?.refused == true) break
        }
        Diagnostics.event(TAG, "read ${where(dir)} failed ms=${clock() - started} tries=${delaysMs.size + 1} $why")
        return null
    }

    /**
     * What this folder holds: a fresh read when [fresh] succeeds, else what was kept from the
     * last good read together with when it was read, else [Inventory.Unknown].
     */
    suspend fun read(client: SyncClient, dir: String): Inventory {
        fresh(client, dir)?.let { return Inventory.Fresh(it) }
        val kept = if (memory != null && serverId != null) memory.load(serverId, dir) else null
        Diagnostics.event(
            TAG,
            "show ${where(dir)} ${if (kept == null) "not checked yet" else "as kept at ${Instant.ofEpochMilli(kept.readAt)}"}",
        )
        return kept?.let { Inventory.Remembered(it.entries, it.readAt) } ?: Inventory.Unknown
    }

    /**
     * A plain listing with the same retrying and timing. Empty when the folder is missing or
     * forbidden, null only when it could not be read.
     */
    suspend fun list(client: SyncClient, dir: String): List<RemoteFile>? {
        val started = clock()
        var why: String? = null
        for (attempt in 0..delaysMs.size) {
            if (attempt > 0) delay(delaysMs[attempt - 1])
            val listed = client.listRemote(dir)
            listed.getOrNull()?.let { return it }
            val e = listed.exceptionOrNull()!!
            if (e.isMissingOnServer() || e is ForbiddenException) return emptyList()
            why = TransferErrors.outcome(e)
            if (e is HostingEndedException) break
        }
        Diagnostics.event(TAG, "list ${where(dir)} failed ms=${clock() - started} tries=${delaysMs.size + 1} $why")
        return null
    }

    /**
     * Remembers a catalog that was built rather than read back, stamped now.
     */
    fun keep(dir: String, entries: Map<String, SyncIndex.Entry>) {
        if (memory != null && serverId != null) memory.save(serverId, dir, entries, clock())
    }

    /**
     * What was kept under [parent] for this server.
     */
    fun keptUnder(parent: String): Map<String, InventoryMemory.Kept> =
        if (memory != null && serverId != null) memory.under(serverId, parent) else emptyMap()

    /**
     * Fills in titles missing from a fresh read with the kept ones for the same name and md5.
     */
    private fun withKeptTitles(dir: String, fresh: Map<String, SyncIndex.Entry>): Map<String, SyncIndex.Entry> {
        if (fresh.values.none { it.title == null }) return fresh
        val kept = if (memory != null && serverId != null) memory.load(serverId, dir)?.entries else null
        if (kept == null) return fresh
        return fresh.mapValues { (name, entry) ->
            if (entry.title != null) entry
            else kept[name]?.takeIf { it.md5 == entry.md5 }?.title?.let { entry.copy(title = it) } ?: entry
        }
    }

    companion object {
        const val TAG = "inventory"

        /** Pauses between tries. */
        val DELAYS_MS = listOf(500L, 2_000L)

        /** The folder's last two segments, for logs. */
        fun where(dir: String): String = dir.trim('/').split('/').takeLast(2).joinToString("/")
    }
}
