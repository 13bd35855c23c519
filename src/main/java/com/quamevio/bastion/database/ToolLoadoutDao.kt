package com.quamevio.bastion.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ToolLoadoutDao {
    @Query("SELECT COUNT(*) FROM tool_loadouts")
    suspend fun count(): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(loadout: ToolLoadoutEntity)

    /** In creation order. */
    @Query("SELECT * FROM tool_loadouts ORDER BY rowid ASC")
    fun observeAll(): Flow<List<ToolLoadoutEntity>>

    @Query("SELECT * FROM tool_loadouts ORDER BY rowid ASC")
    suspend fun getAllOnce(): List<ToolLoadoutEntity>

    @Query("SELECT * FROM tool_loadouts WHERE id = :id")
    suspend fun getById(id: String): ToolLoadoutEntity?

    @Query("UPDATE tool_loadouts SET name = :name, profileId = :profileId WHERE id = :id")
    suspend fun updateDetails(id: String, name: String, profileId: String?)

    /** The loadout's shortcuts go with it (CASCADE). */
    @Query("DELETE FROM tool_loadouts WHERE id = :id")
    suspend fun delete(id: String)

    /** Id of the loadout forced active, or null when none is. */
    @Query("SELECT id FROM tool_loadouts WHERE isActive = 1 LIMIT 1")
    fun observeManualOverrideId(): Flow<String?>

    /** One statement, so exactly [id] ends up active. */
    @Query("UPDATE tool_loadouts SET isActive = CASE WHEN id = :id THEN 1 ELSE 0 END")
    suspend fun setManualOverride(id: String)

    @Query("UPDATE tool_loadouts SET isActive = 0")
    suspend fun clearManualOverride()
}
