/*
 * Defines the Room row for one annotation, keyed by a string id and tied to a parent layer by
 * layerId. Deleting that layer row cascades to its annotations, and the layerId index lets lookups
 * by layer avoid a full table scan.
 */
package com.quamevio.bastion.database

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/** Vector feature attached to an [AnnotationLayerEntity]. Geometry
 *  is serialised JSON in [geometryJson]. */
@Entity(
    tableName = "annotations",
    foreignKeys = [
        ForeignKey(
            entity = AnnotationLayerEntity::class,
            parentColumns = ["id"],
            childColumns = ["layerId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("layerId")],
)
data class AnnotationEntity(
    @PrimaryKey val id: String,
    val layerId: String,
    val type: String,
    val geometryJson: String,
    val notes: String = "",
    val colorToken: String? = null,
    val icon: String? = null,
    val aorTag: String? = null,
    val createdAt: Long,
)
