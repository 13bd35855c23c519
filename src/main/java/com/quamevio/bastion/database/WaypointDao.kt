/*
 * Declares the queries for saved waypoints: Flow observers for the full list, sorted by lowercased
 * name, and for emergency-pinned waypoints, plus one-shot reads and single-row writes keyed by id.
 * The pinned list sorts by the raw name, so uppercase names come before lowercase ones.
 */
package com.quamevio.bastion.database

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface WaypointDao {
    @Query("SELECT * FROM waypoints ORDER BY LOWER(name) ASC")
    fun observeAll(): Flow<List<WaypointEntity>>

    @Query("SELECT * FROM waypoints WHERE id = :id")
    suspend fun getById(id: String): WaypointEntity?

    @Query("SELECT * FROM waypoints WHERE pinnedToEmergency = 1 ORDER BY name ASC")
    fun observePinned(): Flow<List<WaypointEntity>>

    @Query("SELECT * FROM waypoints")
    suspend fun getAllOnce(): List<WaypointEntity>

    /**
     * When the insert hits a uniqueness conflict, Upsert updates that row in place instead of
     * deleting and reinserting it.
     */
    @Upsert
    suspend fun upsert(waypoint: WaypointEntity)

    @Query("UPDATE waypoints SET pinnedToEmergency = :pinned WHERE id = :id")
    suspend fun setPinned(id: String, pinned: Boolean)

    @Query("DELETE FROM waypoints WHERE id = :id")
    suspend fun delete(id: String)
}
