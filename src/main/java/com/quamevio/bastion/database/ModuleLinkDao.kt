package com.quamevio.bastion.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

/** Access to [ModuleLinkEntity] rows. */
@Dao
interface ModuleLinkDao {
    /** All links under a module, ordered by kind and host. */
    @Query("SELECT * FROM module_links WHERE moduleId = :moduleId ORDER BY kind, hostId")
    suspend fun allFor(moduleId: String): List<ModuleLinkEntity>

    /** Links for one record within a module. */
    @Query("SELECT * FROM module_links WHERE moduleId = :moduleId AND recordId = :recordId")
    suspend fun linksFor(moduleId: String, recordId: String): List<ModuleLinkEntity>

    /** Insert-or-replace, so re-adding an already-linked record is a no-op. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(links: List<ModuleLinkEntity>)

    /** Removes a record's links within a module. */
    @Query("DELETE FROM module_links WHERE moduleId = :moduleId AND recordId = :recordId")
    suspend fun deleteFor(moduleId: String, recordId: String)

    /** Replaces a record's links: deletes the existing ones, then inserts [links] if there are any. */
    @Transaction
    suspend fun replace(moduleId: String, recordId: String, links: List<ModuleLinkEntity>) {
        // Deleting first leaves the record with exactly links, so stale pointers are dropped;
        // @Transaction makes the delete and insert atomic, so readers never see the record without
        // links mid-replace.
        deleteFor(moduleId, recordId)
        // With an empty list the call just clears the record's links.
        if (links.isNotEmpty()) insertAll(links)
    }

    /** Deletes every link of a module; returns the number of rows removed. */
    @Query("DELETE FROM module_links WHERE moduleId = :moduleId")
    suspend fun deleteAllFor(moduleId: String): Int

    /** Reverse lookup: every module link pointing at the given host record. */
    @Query("SELECT * FROM module_links WHERE kind = :kind AND hostId = :hostId")
    suspend fun linksTo(kind: String, hostId: String): List<ModuleLinkEntity>

    /** Deletes every module link pointing at the given host record. */
    @Query("DELETE FROM module_links WHERE kind = :kind AND hostId = :hostId")
    suspend fun deleteTo(kind: String, hostId: String): Int

    /** Every link. */
    @Query("SELECT * FROM module_links ORDER BY kind, hostId")
    suspend fun all(): List<ModuleLinkEntity>

    /** Which of the given md5s are present in the device's documents. */
    @Query("SELECT md5 FROM documents WHERE md5 IN (:md5s)")
    suspend fun documentsOnDevice(md5s: List<String>): List<String>

    /** Which of the given waypoint ids are present on the device. */
    @Query("SELECT id FROM waypoints WHERE id IN (:ids)")
    suspend fun waypointsOnDevice(ids: List<String>): List<String>

    /** Document rows for the given md5s. */
    @Query("SELECT d.id, d.md5 FROM documents d WHERE d.md5 IN (:md5s) ORDER BY d.title")
    suspend fun documentRows(md5s: List<String>): List<DocumentRow>
}
