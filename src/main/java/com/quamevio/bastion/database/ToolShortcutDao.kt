/*
 * Declares the database queries for tool shortcuts and for their secondary category memberships,
 * which are kept in a separate link table. Flow methods re-emit whenever the queried table
 * changes, while suspend methods read or write once. The loadout-scoped writes find a row by its
 * loadoutId and packageName pair instead of its id. The two transaction methods combine the
 * single-statement calls so that a shortcut's primary category and its secondary set change
 * together.
 */
package com.quamevio.bastion.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ToolShortcutDao {
    /**
     * Uncategorized shortcuts sort first, and categorized ones follow, each group ordered by
     * lowercased label. For example, "beta" with a null category comes before "Alpha" with a
     * category.
     */
    @Query("SELECT * FROM tool_shortcuts ORDER BY CASE WHEN primaryCategoryId IS NULL THEN 0 ELSE 1 END, LOWER(customLabel) ASC")
    fun observeAll(): Flow<List<ToolShortcutEntity>>

    @Query("SELECT * FROM tool_shortcuts")
    suspend fun getAllOnce(): List<ToolShortcutEntity>

    @Query("SELECT * FROM tool_shortcuts WHERE id = :id")
    suspend fun getById(id: String): ToolShortcutEntity?

    @Query("SELECT * FROM tool_shortcuts WHERE pinnedToEmergency = 1 ORDER BY sortOrder ASC")
    fun observePinned(): Flow<List<ToolShortcutEntity>>

    /**
     * REPLACE deletes any row that clashes on id or on the unique (loadoutId, packageName) index
     * before it inserts. Saving a new id for a package already in that loadout therefore drops the
     * older row.
     */
    @Insert(onConflict = androidx.room.OnConflictStrategy.REPLACE)
    suspend fun upsert(shortcut: ToolShortcutEntity)

    @Query("UPDATE tool_shortcuts SET primaryCategoryId = :categoryId WHERE id = :id")
    suspend fun setPrimaryCategory(id: String, categoryId: String?)

    @Query("DELETE FROM tool_shortcuts WHERE id = :id")
    suspend fun delete(id: String)

    // Loadout-scoped operations

    @Query("UPDATE tool_shortcuts SET pinnedToEmergency = :pinned WHERE loadoutId = :loadoutId AND packageName = :packageName")
    suspend fun setPinned(loadoutId: String, packageName: String, pinned: Boolean)

    /**
     * An unmatched loadout and package pair updates zero rows, silently.
     */
    @Query("UPDATE tool_shortcuts SET sortOrder = :sortOrder WHERE loadoutId = :loadoutId AND packageName = :packageName")
    suspend fun setSortOrder(loadoutId: String, packageName: String, sortOrder: Int)

    /**
     * A NULL loadoutId never equals a bound value, so the loadout-scoped statements never touch
     * shortcuts that have no loadout.
     */
    @Query("DELETE FROM tool_shortcuts WHERE loadoutId = :loadoutId AND packageName = :packageName")
    suspend fun deleteByPackage(loadoutId: String, packageName: String)

    /**
     * Yields one past the highest sortOrder in the loadout. With no rows, MAX is NULL, which is
     * coalesced to -1, so the result is 0. With a maximum of 4, the result is 5.
     */
    @Query("SELECT COALESCE(MAX(sortOrder), -1) + 1 FROM tool_shortcuts WHERE loadoutId = :loadoutId")
    suspend fun nextSortOrder(loadoutId: String): Int

    @Query("SELECT * FROM tool_shortcuts WHERE loadoutId = :loadoutId AND packageName = :packageName LIMIT 1")
    suspend fun getByLoadoutAndPackage(loadoutId: String, packageName: String): ToolShortcutEntity?

    @Query("UPDATE tool_shortcuts SET customLabel = :customLabel, aorTag = :aorTag WHERE loadoutId = :loadoutId AND packageName = :packageName")
    suspend fun updateEntryDetails(loadoutId: String, packageName: String, customLabel: String, aorTag: String?)

    // Secondary categories

    @Insert(onConflict = androidx.room.OnConflictStrategy.IGNORE)
    suspend fun addSecondary(membership: ToolShortcutCategoryEntity)

    /**
     * Deletes zero rows when the pair is not a member, without error.
     */
    @Query("DELETE FROM tool_shortcut_categories WHERE shortcutId = :shortcutId AND categoryId = :categoryId")
    suspend fun removeSecondary(shortcutId: String, categoryId: String)

    @Query("SELECT * FROM tool_shortcut_categories")
    fun observeAllSecondaries(): Flow<List<ToolShortcutCategoryEntity>>

    /** Adds [categoryId] as a secondary only if the shortcut exists and the
     *  category isn't already its primary. IGNORE on insert handles
     *  "already a secondary". */
    @androidx.room.Transaction
    suspend fun addSecondaryCategory(shortcutId: String, categoryId: String) {
        // An unknown shortcut returns without inserting, so no membership is written for a missing
        // id.
        val current = getById(shortcutId) ?: return
        // A null primary never equals a non-null categoryId, so a shortcut with no primary
        // category accepts any secondary.
        if (current.primaryCategoryId == categoryId) return
        addSecondary(ToolShortcutCategoryEntity(shortcutId, categoryId))
    }

    /** Sets [categoryId] as the primary and, when it is not null, removes it
     *  from the secondary set. The old primary is not added as a secondary. */
    @androidx.room.Transaction
    suspend fun setPrimaryCategoryExclusive(shortcutId: String, categoryId: String?) {
        // The primary is written before the secondary row is removed. Both run inside the same
        // transaction, so observers never see the category as both primary and secondary.
        setPrimaryCategory(shortcutId, categoryId)
        if (categoryId == null) return
        removeSecondary(shortcutId, categoryId)
    }
}
