package com.quamevio.bastion.tools.model

import com.quamevio.bastion.database.CategoryEntity

/**
 * A single app slot within a Tool Loadout.
 *
 * primary    — the Tool Category this app serves.
 * secondaries — additional categories for this app.
 * aorTag     — set for entries pulled from an AOR profile. Null for custom apps.
 */
data class ToolEntry(
    val id: String,
    val packageName: String,
    val customLabel: String = "",           // user-editable alias; blank = use system label
    val primary: CategoryEntity? = null,
    val secondaries: List<CategoryEntity> = emptyList(),
    val aorTag: String? = null,
    val sortOrder: Int = 0,
    // When true, this entry appears in the lock screen fast-launch wheel.
    val pinnedToEmergency: Boolean = false
) {
    /** Display name — either the custom alias, the system-resolved label, or the package name. */
    fun displayLabel(systemLabel: String?): String =
        customLabel.ifBlank { systemLabel ?: packageName }
}
