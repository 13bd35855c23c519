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
     * Sorted by item index, then by start offset within an item; getForDocument uses the same order.
     */
    @Query("SELECT * FROM highlights WHERE docId = :docId ORDER BY itemIndex, startChar")
    fun observeForDocument(docId: String): Flow<List<HighlightEntity>>

    @Query("SELECT * FROM highlights WHERE docId = :docId ORDER BY itemIndex, startChar")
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
