/*
 * Raw updates and whole-table reads over category assignments: primary and secondary categories of
 * documents and tool shortcuts, the md5-keyed category memory, and the categories table itself.
 * Reads return every row unfiltered, except that documentPaths and documentRelativePaths drop null
 * paths, for the caller to combine with the writes. No method here opens a transaction, so
 * grouping several calls atomically is up to the caller.
 */
package com.quamevio.bastion.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Bulk category maintenance for documents, tool shortcuts and the content
 * category memory, kept apart from the per-row [DocumentDao].
 */
@Dao
interface CategoryCleanupDao {
    /**
     * A null categoryId clears the document's primary category; an unknown id updates no row.
     */
    @Query("UPDATE documents SET primaryCategoryId = :categoryId WHERE id = :id")
    suspend fun setDocumentPrimary(id: String, categoryId: String?)

    /**
     * An already existing (document, category) row is skipped silently rather than throwing;
     * addShortcutSecondary behaves the same.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun addDocumentSecondary(row: DocumentCategoryEntity)

    /**
     * An empty categoryIds list matches nothing and deletes no rows.
     */
    @Query("DELETE FROM document_categories WHERE documentId = :id AND categoryId IN (:categoryIds)")
    suspend fun removeDocumentSecondaries(id: String, categoryIds: List<String>)

    @Query("UPDATE tool_shortcuts SET primaryCategoryId = :categoryId WHERE id = :id")
    suspend fun setShortcutPrimary(id: String, categoryId: String?)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun addShortcutSecondary(row: ToolShortcutCategoryEntity)

    @Query("DELETE FROM tool_shortcut_categories WHERE shortcutId = :id AND categoryId IN (:categoryIds)")
    suspend fun removeShortcutSecondaries(id: String, categoryIds: List<String>)

    /**
     * REPLACE overwrites the row with the same (md5, categoryId) key, which updates isPrimary.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putMemory(row: ContentCategoryMemoryEntity)

    @Query("DELETE FROM content_category_memory WHERE md5 = :md5 AND categoryId IN (:categoryIds)")
    suspend fun removeMemory(md5: String, categoryIds: List<String>)

    @Query("UPDATE categories SET name = :name, colorToken = :colorToken WHERE id = :id")
    suspend fun setNameAndColor(id: String, name: String, colorToken: String?)

    @Query("UPDATE categories SET name = :name WHERE id = :id")
    suspend fun rename(id: String, name: String)

    /**
     * The memory table's foreign key cascades these deletions to the remembered rows of each
     * removed category.
     */
    @Query("DELETE FROM categories WHERE id IN (:ids)")
    suspend fun deleteCategories(ids: List<String>)

    /**
     * Rows map onto ItemPathRow; documents without a relativePath are left out.
     */
    @Query("SELECT id, relativePath FROM documents WHERE relativePath IS NOT NULL")
    suspend fun documentPaths(): List<ItemPathRow>

    @Query("SELECT relativePath FROM documents WHERE relativePath IS NOT NULL")
    suspend fun documentRelativePaths(): List<String>

    @Query("SELECT id, primaryCategoryId FROM documents")
    suspend fun documentPrimaries(): List<ItemPrimaryRow>

    /**
     * documentId is aliased to itemId so documents and shortcuts share MembershipRow.
     */
    @Query("SELECT documentId AS itemId, categoryId FROM document_categories")
    suspend fun documentSecondaries(): List<MembershipRow>

    @Query("SELECT id, primaryCategoryId FROM tool_shortcuts")
    suspend fun shortcutPrimaries(): List<ItemPrimaryRow>

    @Query("SELECT shortcutId AS itemId, categoryId FROM tool_shortcut_categories")
    suspend fun shortcutSecondaries(): List<MembershipRow>

    @Query("SELECT * FROM categories")
    suspend fun allCategories(): List<CategoryEntity>

    @Query("SELECT * FROM content_category_memory")
    suspend fun allMemory(): List<ContentCategoryMemoryEntity>
}
