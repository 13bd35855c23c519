/*
 * Holds one tool shortcut row. The unique loadoutId and packageName index allows each package at
 * most once per loadout, but it does not limit rows whose loadoutId is null.
 */
package com.quamevio.bastion.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "tool_shortcuts",
    indices = [Index(value = ["loadoutId", "packageName"], unique = true)],
)
data class ToolShortcutEntity(
    @PrimaryKey val id: String,
    val packageName: String,
    val customLabel: String,
    val primaryCategoryId: String?,
    val aorTag: String?,
    val sortOrder: Int,
    val pinnedToEmergency: Boolean,
    val loadoutId: String?,
)
