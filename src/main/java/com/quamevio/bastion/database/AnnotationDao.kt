/*
 * Room data-access interface for the annotations table: Flow queries re-emit when the table
 * changes, suspend queries read once, and writes either upsert whole rows or patch columns by id.
 */
package com.quamevio.bastion.database

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface AnnotationDao {

    @Query("SELECT * FROM annotations WHERE layer_id = :layerId")
    fun observeForLayer(layerId: String): Flow<List<AnnotationEntity>>

    @Query("SELECT * FROM annotations")
    fun observeAll(): Flow<List<AnnotationEntity>>

    @Query("SELECT * FROM annotations WHERE layer_id = :layerId")
    suspend fun getForLayer(layerId: String): List<AnnotationEntity>

    @Query("SELECT * FROM annotations")
    suspend fun getAllOnce(): List<AnnotationEntity>

    /**
     * The alias lets Room map columns onto AnnotationCreatedAt's createdAt, loading no other
     * columns.
     */
    @Query("SELECT id, created_at AS createdAt FROM annotations")
    suspend fun createdTimes(): List<AnnotationCreatedAt>

    @Query("SELECT * FROM annotations WHERE id = :id")
    suspend fun getById(id: String): AnnotationEntity?

    @Upsert
    suspend fun upsert(annotation: AnnotationEntity)

    @Upsert
    suspend fun upsertAll(annotations: List<AnnotationEntity>)

    @Query("DELETE FROM annotations WHERE id = :id")
    suspend fun delete(id: String)

    @Query("DELETE FROM annotations WHERE layer_id = :layerId")
    suspend fun deleteForLayer(layerId: String)

    /**
     * Only geometry changes; an unknown id updates zero rows without error.
     */
    @Query("""UPDATE annotations SET geometry_json = :geometryJson WHERE id = :id""")
    suspend fun updateGeometry(id: String, geometryJson: String)

    /**
     * All three fields are overwritten together, so callers must pass current values for any they
     * mean to keep.
     */
    @Query("""UPDATE annotations SET notes = :notes, color_token = :colorToken, icon = :icon WHERE id = :id""")
    suspend fun updateMeta(id: String, notes: String, colorToken: String?, icon: String?)
}
