/*
 * Turns a DocumentCategoryEntity into an insert on document_categories; a row that breaks a
 * constraint is skipped silently instead of raising an error.
 */
package com.quamevio.bastion.database

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class DocumentCategoryInsertAdapter : EntityInsertAdapter<DocumentCategoryEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR IGNORE INTO `document_categories` (`documentId`,`categoryId`) VALUES (?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: DocumentCategoryEntity) {
        // Bind indexes are 1-based and follow the column order in createQuery.
        statement.bindText(1, entity.documentId)
        statement.bindText(2, entity.categoryId)
    }
}
