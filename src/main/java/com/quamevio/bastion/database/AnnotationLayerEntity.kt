package com.quamevio.bastion.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Named, orderable layer for grouping annotations.
 */
@Entity(tableName = "annotation_layers")
data class AnnotationLayerEntity(
    @PrimaryKey val id: String,
    val name: String,
    val visible: Boolean = true,
    val sortOrder: Int = 0,
    val aorTag: String?,
    val createdAt: Long,
    /** Optional display alias. */
    val alias: String? = null,
    /** Optional callsign of the layer's author. */
    val authorCallsign: String? = null,
)
