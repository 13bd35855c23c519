package com.quamevio.bastion.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface HighlightDao {
    /**
     * A highlight whose id already exists replaces the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(highlight: HighlightEntity)

    /**
     * Sorted by page, then by creation time within a page; getForDocument uses the same order.
     */
    @Query("SELECT * FROM highlights WHERE documentId = :docId ORDER BY page ASC, createdAt ASC")
    fun observeForDocument(docId: String): Flow<List<HighlightEntity>>

    @Query("SELECT * FROM highlights WHERE documentId = :docId ORDER BY page ASC, createdAt ASC")
    suspend fun getForDocument(docId: String): List<HighlightEntity>

    /**
     * An unknown id deletes nothing.
     */
    @Query("DELETE FROM highlights WHERE id = :id")
    suspend fun delete(id: String)

    /**
     * An empty note clears the note; an unknown id updates nothing.
     */
    @Query("UPDATE highlights SET note = :note WHERE id = :id")
    suspend fun rename(id: String, note: String)
}
