/*
 * Room join-table row linking one document to one category; the composite key forbids duplicate
 * pairs.
 */
package com.quamevio.bastion.database

import androidx.room.Entity

@Entity(
    tableName = "document_categories",
    primaryKeys = ["documentId", "categoryId"]
)
data class DocumentCategoryEntity(
    val documentId: String,
    val categoryId: String
)
