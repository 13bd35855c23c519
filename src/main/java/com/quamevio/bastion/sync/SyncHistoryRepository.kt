/*
 * Converts sync history between DAO rows and SyncHistoryEntry models and records each finished
 * run. Reads stream through observeAll, which converts every emitted list of rows. Writes go
 * through add, which logs a summary line from endLine, stores the entry, then trims the table to
 * MAX_ENTRIES.
 */
package com.quamevio.bastion.sync

import com.quamevio.bastion.core.diagnostics.Diagnostics
import com.quamevio.bastion.database.SyncHistoryDao
import com.quamevio.bastion.database.SyncHistoryEntity
import com.quamevio.bastion.sync.model.SyncHistoryEntry
import com.quamevio.bastion.sync.model.SyncOutcome
import com.quamevio.bastion.sync.model.Transport

import java.time.Instant

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SyncHistoryRepository(private val dao: SyncHistoryDao) {

    /**
     * Every new list the DAO emits is converted again, so details are decoded on each emission.
     */
    fun observeAll(): Flow<List<SyncHistoryEntry>> =
        dao.observeAll().map { rows -> rows.map { it.toModel() } }

    /** Insert a result and trim the log down to the most recent [MAX_ENTRIES]. */
    suspend fun add(entry: SyncHistoryEntry) {
        // The summary is logged before the write, so it still appears if the upsert throws.
        Diagnostics.event("sync", endLine(entry))
        dao.upsert(entry.toEntity())
        // Trimming runs after the upsert, so the new row counts toward the limit.
        dao.trimTo(MAX_ENTRIES)
    }

    /** Deletes every entry. */
    suspend fun clear() = dao.clearAll()

    private fun SyncHistoryEntity.toModel(): SyncHistoryEntry {
        val flat = SyncHistoryEntry(
            id = id,
            timestamp = timestamp,
            serverId = serverProfileId,
            transport = Transport.fromKey(transport),
            filesDownloaded = filesDownloaded,
            filesUploaded = filesUploaded,
            bytesTransferred = bytesTransferred,
            durationMs = durationMs,
            outcome = SyncOutcome.fromKey(outcome),
            errorMessage = errorMessage,
        )
        // Rows without details, or whose details can't be decoded, keep only the flat fields.
        return details?.let { SyncLogCodec.decode(flat, it) } ?: flat
    }

    /**
     * Transport and outcome are stored by enum name, and details holds the encoded entry alongside
     * the flat columns that toModel falls back on.
     */
    private fun SyncHistoryEntry.toEntity() = SyncHistoryEntity(
        id = id,
        timestamp = timestamp,
        serverProfileId = serverId,
        transport = transport.name,
        filesDownloaded = filesDownloaded,
        filesUploaded = filesUploaded,
        bytesTransferred = bytesTransferred,
        durationMs = durationMs,
        outcome = outcome.name,
        errorMessage = errorMessage,
        details = SyncLogCodec.encode(this),
    )

    companion object {
        const val MAX_ENTRIES = 20

        /** The "end of sync" log line: a plain-text summary of the run's parameters and counts. */
        fun endLine(e: SyncHistoryEntry): String {
            // An entry with a null label is logged as "Sync".
            val whichLabel = e.label ?: "Sync"
            val transportName = e.transport.name.lowercase()
            val outcomeName = e.outcome.name
            // Instant prints as ISO-8601 UTC, so a timestamp of 0 gives 1970-01-01T00:00:00Z.
            val startedAt = Instant.ofEpochMilli(e.timestamp)
            val tookMs = e.durationMs
            val uploads = e.filesUploaded
            val downloads = e.filesDownloaded
            val bytes = e.bytesTransferred
            // Error text is cut to 160 characters; a null error adds nothing to the line.
            val errorBit = e.errorMessage?.let { " error=${it.take(160)}" } ?: ""
            return "end $whichLabel $transportName outcome=$outcomeName started=$startedAt took=${tookMs}ms " +
                "up=$uploads down=$downloads bytes=$bytes$errorBit"
        }
    }
}
