package com.quamevio.bastion.database

import androidx.room.Entity
import androidx.room.Index

/**
 * One pointer from a module record to a host record, identified by [kind] and [hostId]. [recordId] is
 * the module's own record id; one record may hold several pointers.
 */
@Entity(tableName = "module_links", primaryKeys = ["moduleId", "recordId", "kind", "hostId"], indices = [Index("kind", "hostId")])
data class ModuleLinkEntity(val moduleId: String, val recordId: String, val kind: String, val hostId: String, val createdAt: Long)
