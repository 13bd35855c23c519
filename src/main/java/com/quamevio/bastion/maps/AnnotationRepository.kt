/*
 * Wraps the layer and annotation DAOs behind one API for map annotations. Reads come as Flows for
 * live updates or as one-shot suspend lookups, and most writes pass straight through to a single
 * DAO call. Creation methods generate a random UUID, stamp the current time and return the id so
 * callers can refer to the new row. New layers start visible and are placed after the highest
 * existing sort order. Imported share artifacts are merged only when their layer id is not already
 * stored locally.
 */
package com.quamevio.bastion.maps

import android.content.Context
import com.quamevio.bastion.database.AnnotationDao
import com.quamevio.bastion.database.AnnotationEntity
import com.quamevio.bastion.database.AnnotationLayerDao
import com.quamevio.bastion.database.AnnotationLayerEntity
import com.quamevio.bastion.database.AnnotationType
import com.quamevio.bastion.database.BastionDatabase
import kotlinx.coroutines.flow.Flow
import java.util.UUID

class AnnotationRepository(
    private val layerDao: AnnotationLayerDao,
    private val annotationDao: AnnotationDao,
) {
    fun observeLayers(): Flow<List<AnnotationLayerEntity>> = layerDao.observeAll()
    fun observeAnnotations(): Flow<List<AnnotationEntity>> = annotationDao.observeAll()
    fun observeAnnotationsForLayer(layerId: String): Flow<List<AnnotationEntity>> =
        annotationDao.observeForLayer(layerId)

    suspend fun layer(id: String) = layerDao.getById(id)
    suspend fun annotation(id: String) = annotationDao.getById(id)
    suspend fun annotationsForLayer(layerId: String) = annotationDao.getForLayer(layerId)

    suspend fun createLayer(
        name: String,
        aorTag: String?,
        authorCallsign: String? = null,
    ): String {
        // The id is returned to the caller, who passes it as layerId to addAnnotation to fill the
        // new layer.
        val id = UUID.randomUUID().toString()
        // Appends the layer after all others; for example, existing sort orders 0, 1 and 4 give
        // the new layer 5.
        val order = layerDao.maxSortOrder() + 1
        layerDao.upsert(
            AnnotationLayerEntity(
                id = id,
                name = name,
                visible = true,
                sortOrder = order,
                aorTag = aorTag,
                createdAt = System.currentTimeMillis(),
                authorCallsign = authorCallsign,
            ),
        )
        return id
    }

    suspend fun setLayerSortOrder(id: String, order: Int) = layerDao.setSortOrder(id, order)

    suspend fun addAnnotation(
        layerId: String,
        type: AnnotationType,
        geometryJson: String,
        notes: String = "",
        colorToken: String? = null,
        icon: String? = null,
        aorTag: String? = null,
    ): String {
        val id = UUID.randomUUID().toString()
        annotationDao.upsert(
            AnnotationEntity(
                id = id,
                layerId = layerId,
                type = type.name,
                geometryJson = geometryJson,
                notes = notes,
                colorToken = colorToken,
                icon = icon,
                aorTag = aorTag,
                createdAt = System.currentTimeMillis(),
            ),
        )
        return id
    }

    suspend fun updateAnnotationMeta(
        id: String,
        notes: String,
        colorToken: String?,
        icon: String?,
    ) = annotationDao.updateMeta(id, notes, colorToken, icon)

    /**
     * Only the geometry JSON is replaced; notes, color and icon stay as they were.
     */
    suspend fun moveAnnotation(id: String, geometryJson: String) =
        annotationDao.updateGeometry(id, geometryJson)

    suspend fun setLayerVisible(id: String, visible: Boolean) =
        layerDao.setVisible(id, visible)

    suspend fun renameLayer(id: String, name: String) = layerDao.rename(id, name)

    suspend fun deleteLayer(id: String) = layerDao.delete(id)

    /**
     * Materialize a previously-unknown share artifact as a fresh local
     * layer + its annotations. Delegates to [AnnotationMerger] for the actual
     * write. Returns false if a local layer with the parsed artifact's
     * [AnnotationSyncArtifact.Parsed.layer] id already exists, true otherwise.
     */
    suspend fun addConvertedLayer(parsed: AnnotationSyncArtifact.Parsed): Boolean {
        // Only the layer id is checked here, so an existing layer is never handed to the merger.
        if (layerDao.getById(parsed.layer.id) != null) return false
        // A new merger is built on each call from the same two DAOs this repository uses.
        AnnotationMerger(layerDao, annotationDao).merge(parsed)
        return true
    }

    suspend fun deleteAnnotation(id: String) = annotationDao.delete(id)

    companion object {
        fun create(context: Context): AnnotationRepository {
            // Using the application context keeps the database from holding on to a shorter-lived
            // context passed in by the caller.
            val db = BastionDatabase.getInstance(context.applicationContext)
            return AnnotationRepository(db.annotationLayerDao(), db.annotationDao())
        }
    }
}
