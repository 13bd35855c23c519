/*
 * Links one tool shortcut to one secondary category. The composite key (shortcutId, categoryId)
 * allows each pair only once. The separate categoryId index covers lookups and cascades by
 * category, which the key, led by shortcutId, does not serve.
 */
package com.quamevio.bastion.database

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * A secondary category of a tool shortcut. Deleting either side removes the row.
 */
@Entity(
    tableName = "tool_shortcut_categories",
    primaryKeys = ["shortcutId", "categoryId"],
    foreignKeys = [
        ForeignKey(
            entity = ToolShortcutEntity::class,
            parentColumns = ["id"],
            childColumns = ["shortcutId"],
            onDelete = ForeignKey.CASCADE,
        ),
        ForeignKey(
            entity = CategoryEntity::class,
            parentColumns = ["id"],
            childColumns = ["categoryId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("categoryId")],
)
data class ToolShortcutCategoryEntity(
    val shortcutId: String,
    val categoryId: String,
)
