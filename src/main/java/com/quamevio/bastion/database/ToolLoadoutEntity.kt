package com.quamevio.bastion.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A named set of tool shortcuts, optionally bound to an operational profile ([profileId] null =
 * unbound). [isActive] marks the manual override; at most one loadout holds it.
 */
@Entity(tableName = "tool_loadouts")
data class ToolLoadoutEntity(
    @PrimaryKey val id: String,
    val name: String,
    val profileId: String?,
    val isActive: Boolean,
)
