/*
 * Reads, writes and deletes the bookmarks of one document by id.
 */
package com.quamevio.bastion.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/** Room DAO for [BookmarkEntity]. */
@Dao
interface BookmarkDao {
    /**
     * The Flow re-emits newest first whenever bookmarks change; getForDocument returns a one-time
     * list with no ordering.
     */
    @Query("SELECT * FROM bookmarks WHERE docId = :docId ORDER BY createdAt DESC")
    fun observeForDocument(docId: String): Flow<List<BookmarkEntity>>

    @Query("SELECT * FROM bookmarks WHERE docId = :docId")
    suspend fun getForDocument(docId: String): List<BookmarkEntity>

    /**
     * A bookmark with an existing id replaces that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(bookmark: BookmarkEntity)

    @Query("DELETE FROM bookmarks WHERE id = :id")
    suspend fun delete(id: String)
}
