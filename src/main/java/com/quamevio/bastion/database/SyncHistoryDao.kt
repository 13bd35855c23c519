/*
 * Declares the sync history operations: a newest-first stream of all rows, a replacing insert,
 * trimming to the newest rows, and deleting everything.
 */
package com.quamevio.bastion.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SyncHistoryDao {
    /** Newest first. */
    @Query("SELECT * FROM sync_history ORDER BY timestamp DESC")
    fun observeAll(): Flow<List<SyncHistoryEntity>>

    /**
     * With REPLACE, an entry whose key matches an existing row replaces that row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entry: SyncHistoryEntity)

    /** Keeps the [max] newest rows by timestamp and deletes the rest. */
    @Query("DELETE FROM sync_history WHERE id NOT IN (SELECT id FROM sync_history ORDER BY timestamp DESC LIMIT :max)")
    suspend fun trimTo(max: Int)

    @Query("DELETE FROM sync_history")
    suspend fun clearAll()
}
