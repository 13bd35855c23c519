/*
 * Declares Room access to assistance_reports: writing one report, streaming all reports newest
 * first, counting rows and deleting by id.
 */
package com.quamevio.bastion.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface AssistanceReportDao {

    /**
     * REPLACE means a report whose id is already stored overwrites that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(report: AssistanceReportEntity)

    @Query("SELECT * FROM assistance_reports ORDER BY timestampMs DESC")
    fun observeAll(): Flow<List<AssistanceReportEntity>>

    @Query("SELECT COUNT(*) FROM assistance_reports")
    suspend fun count(): Int

    @Query("DELETE FROM assistance_reports WHERE id = :id")
    suspend fun delete(id: String)
}
