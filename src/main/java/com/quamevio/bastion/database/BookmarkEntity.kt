package com.quamevio.bastion.database

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A saved position in a [DocumentEntity]. The position is stored as a JSON blob
 * in [positionJson].
 */
@Entity(
    tableName = "bookmarks",
    foreignKeys = [
        ForeignKey(
            entity = DocumentEntity::class,
            parentColumns = ["id"],
            childColumns = ["docId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("docId")],
)
/**
 * Deleting the parent document cascades to its bookmarks; the docId index serves per-document
 * queries and that cascade.
 */
data class BookmarkEntity(
    @PrimaryKey val id: String,
    val docId: String,
    val positionJson: String,
    val label: String,
    val note: String,
    val createdAt: Long,
)
