package com.quamevio.bastion.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A user or built-in category of one module ("LIBRARY" or "TOOLS"). Names are unique per module,
 * not globally.
 */
@Entity(
    tableName = "categories",
    indices = [Index(value = ["module", "name"], unique = true)],
)
data class CategoryEntity(
    @PrimaryKey val id: String,
    val module: String,
    val name: String,
    val colorToken: String?,
    val isBuiltIn: Boolean,
    val sortOrder: Int,
)
