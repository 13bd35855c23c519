/*
 * Room access to the map_packages table: rows can be watched as a Flow that re-emits on table
 * changes or read once, fetched singly by id or md5, inserted with replace on conflict, deleted by
 * id, or have updatedAt bumped.
 */
package com.quamevio.bastion.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MapPackageDao {

    /**
     * Sorts by sourceName ignoring case; rows sharing a name come most recently installed first.
     */
    @Query("SELECT * FROM map_packages ORDER BY sourceName COLLATE NOCASE ASC, installedAt DESC")
    fun observeAll(): Flow<List<MapPackageEntity>>

    /**
     * Same order as observeAll, as a single snapshot.
     */
    @Query("SELECT * FROM map_packages ORDER BY sourceName COLLATE NOCASE ASC, installedAt DESC")
    suspend fun getAllOnce(): List<MapPackageEntity>

    @Query("SELECT * FROM map_packages WHERE id = :id")
    suspend fun getById(id: String): MapPackageEntity?

    /**
     * Looks up a package by its MD5 hash; null if none is stored.
     */
    @Query("SELECT * FROM map_packages WHERE md5 = :md5 LIMIT 1")
    suspend fun getByMd5(md5: String): MapPackageEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(pkg: MapPackageEntity)

    @Query("DELETE FROM map_packages WHERE id = :id")
    suspend fun delete(id: String)

    /**
     * Updates only the row's timestamp.
     */
    @Query("UPDATE map_packages SET updatedAt = :ts WHERE id = :id")
    suspend fun touch(id: String, ts: Long)
}
