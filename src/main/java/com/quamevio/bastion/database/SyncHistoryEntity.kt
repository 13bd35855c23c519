package com.quamevio.bastion.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One finished sync run. [transport] and [outcome] hold enum constant names; [details] holds the
 * encoded run log, null for rows written before version 10.
 */
@Entity(tableName = "sync_history")
data class SyncHistoryEntity(
    @PrimaryKey val id: String,
    val timestamp: Long,
    val serverProfileId: String,
    val transport: String,
    val filesDownloaded: Int,
    val filesUploaded: Int,
    val bytesTransferred: Long,
    val durationMs: Long,
    val outcome: String,
    val errorMessage: String?,
    val details: String?,
)
