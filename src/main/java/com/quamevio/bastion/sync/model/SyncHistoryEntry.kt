/*
 * Records one sync run's counts, bytes, duration, outcome and per-file log items; id and timestamp
 * default to a random UUID and the current time when omitted.
 */
package com.quamevio.bastion.sync.model

import java.util.UUID

data class SyncHistoryEntry(
    val id: String = UUID.randomUUID().toString(),
    val timestamp: Long = System.currentTimeMillis(),
    val serverId: String,
    val transport: Transport,
    val filesDownloaded: Int,
    val filesUploaded: Int,
    val bytesTransferred: Long,
    val durationMs: Long,
    val outcome: SyncOutcome,
    val errorMessage: String?,
    val label: String? = null,
    /** Per-file audit lines for the run. */
    val items: List<SyncLogItem> = emptyList(),
    val skipped: Int = 0,
)
