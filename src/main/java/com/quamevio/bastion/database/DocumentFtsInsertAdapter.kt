/*
 * Turns a DocumentFtsEntity into an insert on document_fts; a constraint conflict aborts the
 * statement and raises an error.
 */
package com.quamevio.bastion.database

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class DocumentFtsInsertAdapter : EntityInsertAdapter<DocumentFtsEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `document_fts` (`documentId`,`title`,`content`) VALUES (?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: DocumentFtsEntity) {
        // Indexes 1 to 3 must match the column order in createQuery, so changing only one side
        // binds values to the wrong columns.
        statement.bindText(1, entity.documentId)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.content)
    }
}
