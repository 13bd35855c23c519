package com.quamevio.bastion.database

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

// Bind order must match the column list in the query.
internal class ModuleLinkInsertAdapter : EntityInsertAdapter<ModuleLinkEntity>() {
    /**
     * OR REPLACE overwrites any existing row with the same (moduleId, recordId, kind, hostId) key.
     */
    override fun createQuery(): String = "INSERT OR REPLACE INTO `module_links` (`moduleId`,`recordId`,`kind`,`hostId`,`createdAt`) VALUES (?,?,?,?,?)"
    /**
     * Indexes are 1-based and follow createQuery's column order.
     */
    override fun bind(statement: SQLiteStatement, entity: ModuleLinkEntity) {
        statement.bindText(1, entity.moduleId)
        statement.bindText(2, entity.recordId)
        statement.bindText(3, entity.kind)
        statement.bindText(4, entity.hostId)
        statement.bindLong(5, entity.createdAt)
    }
}
