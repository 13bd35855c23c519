package com.quamevio.bastion.maps

import com.quamevio.bastion.database.AnnotationDao
import com.quamevio.bastion.database.AnnotationEntity
import com.quamevio.bastion.database.AnnotationLayerDao
import com.quamevio.bastion.database.AnnotationLayerEntity

/**
 * Applies a [AnnotationSyncArtifact.Parsed] artifact to the local DB: updates the sync metadata of an
 * existing [AnnotationLayerEntity] (keeping any locally-set alias) or inserts a new one, then upserts
 * every object (inserting new ones, overwriting matched ones). Never deletes.
 */
class AnnotationMerger(
    private val layerDao: AnnotationLayerDao,
    private val annotationDao: AnnotationDao,
) {
    data class Result(val layerId: String, val objects: Int, val newLayer: Boolean)

    suspend fun merge(parsed: AnnotationSyncArtifact.Parsed): Result {
        val remote = parsed.layer
        val existing = layerDao.getById(remote.id)
        if (existing != null) {
            // Keep any locally-set alias; if none, keep the old local name as alias when the pushed name differs.
            val keepAlias = existing.alias ?: existing.name.takeIf { it != remote.name }
            layerDao.updateSyncMeta(
                id = remote.id,
                name = remote.name,
                aorTag = remote.aorTag,
                alias = keepAlias,
                authorCallsign = remote.authorCallsign ?: existing.authorCallsign,
            )
        } else {
            layerDao.upsert(
                AnnotationLayerEntity(
                    id = remote.id,
                    name = remote.name,
                    visible = true,
                    sortOrder = layerDao.maxSortOrder() + 1,
                    aorTag = remote.aorTag,
                    createdAt = System.currentTimeMillis(),
                    alias = null,
                    authorCallsign = remote.authorCallsign,
                ),
            )
        }

        // Preserve the original creation timestamp for any object we already hold locally. New objects get now.
        val existingCreated = if (parsed.objects.isEmpty()) emptyMap()
        else annotationDao.createdTimes().associate { it.id to it.createdAt }
        val now = System.currentTimeMillis()
        /**
         * Artifact values overwrite every field except createdAt. Local objects missing from the
         * artifact are left untouched.
         */
        val entities = parsed.objects.map { o ->
            AnnotationEntity(
                id = o.id,
                layerId = remote.id,
                type = o.type,
                geometryJson = o.geometryJson,
                notes = o.notes,
                colorToken = o.colorToken,
                icon = o.icon,
                aorTag = o.aorTag,
                createdAt = existingCreated[o.id] ?: now,
            )
        }
        /**
         * An empty artifact still creates or updates the layer row.
         */
        if (entities.isNotEmpty()) annotationDao.upsertAll(entities)
        /**
         * newLayer reflects whether the layer existed before this merge.
         */
        return Result(layerId = remote.id, objects = entities.size, newLayer = existing == null)
    }
}
