package com.quamevio.bastion.database

import androidx.room.Entity
import androidx.room.Index

/**
 * One pointer from a module to a host record, identified by [kind] and [hostId]. [recordId] is the
 * module's own id for that pointer.
 */
@Entity(tableName = "module_links", primaryKeys = ["moduleId", "recordId"], indices = [Index("moduleId", "kind", "hostId")])
data class ModuleLinkEntity(val moduleId: String, val recordId: String, val kind: String, val hostId: String, val createdAt: Long)
