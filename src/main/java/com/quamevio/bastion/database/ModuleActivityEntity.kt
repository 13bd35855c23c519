package com.quamevio.bastion.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Activity log entry for a module. It carries a pre-rendered [summary]; [targetApp] is optional.
 */
@Entity(tableName = "module_activity", indices = [Index("moduleId")])
data class ModuleActivityEntity(@PrimaryKey(autoGenerate = true) val id: Long = 0L, val moduleId: String, val at: Long, val action: String, val summary: String, val targetApp: String?)
