/*
 * Declares the Room queries for annotation layers: an insert-or-replace write, a live list in
 * display order, point and full-table reads, single-column updates by id, a multi-column metadata
 * update and a delete. maxSortOrder returns -1 on an empty table, so adding one to it gives 0 for
 * a first layer. Every method except observeAll suspends; observeAll hands back a Flow instead.
 */
package com.quamevio.bastion.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface AnnotationLayerDao {

    /**
     * An existing row with the same id is overwritten with every column of the given entity, not
     * merged.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(layer: AnnotationLayerEntity)

    /**
     * Highest sortOrder comes first, and ties fall back to the newest createdAt. The Flow emits
     * again after writes to annotation_layers.
     */
    @Query("SELECT * FROM annotation_layers ORDER BY sortOrder DESC, createdAt DESC")
    fun observeAll(): Flow<List<AnnotationLayerEntity>>

    @Query("SELECT * FROM annotation_layers WHERE id = :id")
    suspend fun getById(id: String): AnnotationLayerEntity?

    /** Non-flow snapshot for one-off lookups. */
    @Query("SELECT * FROM annotation_layers")
    suspend fun getAllOnce(): List<AnnotationLayerEntity>

    /**
     * MAX over no rows is NULL, which COALESCE turns into -1. With stored orders 0 and 3, it
     * returns 3.
     */
    @Query("SELECT COALESCE(MAX(sortOrder), -1) FROM annotation_layers")
    suspend fun maxSortOrder(): Int

    @Query("UPDATE annotation_layers SET visible = :visible WHERE id = :id")
    suspend fun setVisible(id: String, visible: Boolean)

    @Query("UPDATE annotation_layers SET name = :name WHERE id = :id")
    suspend fun rename(id: String, name: String)

    @Query("UPDATE annotation_layers SET sortOrder = :order WHERE id = :id")
    suspend fun setSortOrder(id: String, order: Int)

    /** Persists name, aorTag, alias and author callsign metadata for a layer. */
    @Query("UPDATE annotation_layers SET name = :name, aorTag = :aorTag, alias = :alias, authorCallsign = :authorCallsign WHERE id = :id")
    suspend fun updateSyncMeta(id: String, name: String, aorTag: String?, alias: String?, authorCallsign: String?)

    @Query("DELETE FROM annotation_layers WHERE id = :id")
    suspend fun delete(id: String)
}
