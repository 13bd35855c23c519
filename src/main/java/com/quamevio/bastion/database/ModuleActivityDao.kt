/*
 * Reads and writes each module's activity log through Room, keyed by moduleId: a live newest-first
 * Flow, a one-shot read, appends and a per-module wipe.
 */
package com.quamevio.bastion.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ModuleActivityDao {
    /**
     * Newest first, at most limit rows (default 50); the moduleId index serves the filter.
     */
    @Query("SELECT * FROM module_activity WHERE moduleId = :moduleId ORDER BY at DESC LIMIT :limit")
    fun recent(moduleId: String, limit: Int = 50): Flow<List<ModuleActivityEntity>>

    /**
     * No ORDER BY, so the row order is unspecified.
     */
    @Query("SELECT * FROM module_activity WHERE moduleId = :moduleId")
    suspend fun allOnce(moduleId: String): List<ModuleActivityEntity>

    /**
     * Returns the generated rowid; leave id at 0L so autoGenerate assigns it.
     */
    @Insert
    suspend fun insert(entry: ModuleActivityEntity): Long

    @Query("DELETE FROM module_activity WHERE moduleId = :moduleId")
    suspend fun clear(moduleId: String)
}
