package com.quamevio.bastion.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.quamevio.bastion.library.model.FtsSource
import kotlinx.coroutines.flow.Flow

@Dao
interface DocumentDao {

    @Query("SELECT * FROM documents ORDER BY importedAt DESC")
    fun observeAll(): Flow<List<DocumentEntity>>

    @Query("SELECT * FROM documents ORDER BY importedAt DESC")
    suspend fun getAllOnce(): List<DocumentEntity>

    @Query("SELECT * FROM documents WHERE id = :id")
    suspend fun getById(id: String): DocumentEntity?

    /** Finds a document with the given content hash, if any. */
    @Query("SELECT * FROM documents WHERE md5 = :md5 LIMIT 1")
    suspend fun getByMd5(md5: String): DocumentEntity?

    @Query("SELECT * FROM documents ORDER BY lastOpenedAt IS NULL, lastOpenedAt DESC LIMIT 1")
    suspend fun getLastOpened(): DocumentEntity?

    @Query("UPDATE documents SET lastOpenedAt = :openedAt WHERE id = :id")
    suspend fun markOpened(id: String, openedAt: Long)

    /**
     * Saving a position also counts as an open, so getLastOpened picks the document up.
     */
    @Query("UPDATE documents SET readingPositionJson = :positionJson, lastOpenedAt = :openedAt WHERE id = :id")
    suspend fun saveReadingPosition(id: String, positionJson: String, openedAt: Long)

    @Insert
    suspend fun insert(document: DocumentEntity)

    @Update
    suspend fun update(document: DocumentEntity)

    @Query("DELETE FROM documents WHERE id = :id")
    suspend fun deleteById(id: String)

    /** Removes the document's FTS rows, then the document itself. */
    @Transaction
    suspend fun deleteDocument(documentId: String) {
        // FTS rows are deleted first, inside the transaction, because deleteById alone never
        // touches document_fts.
        deleteFtsRows(documentId)
        deleteById(documentId)
    }

    /**
     * Ordered by rowid, not importedAt.
     */
    @Query("SELECT relativePath FROM documents ORDER BY rowid ASC")
    suspend fun relativePathsOldestFirst(): List<String>

    /**
     * Returns one md5 even if several rows share the path.
     */
    @Query("SELECT md5 FROM documents WHERE relativePath = :relativePath LIMIT 1")
    suspend fun md5AtRelativePath(relativePath: String): String?

    @Query("UPDATE documents SET relativePath = :relativePath WHERE id = :id")
    suspend fun setRelativePath(id: String, relativePath: String)

    @Query("UPDATE documents SET sourceUri = :sourceUri WHERE id = :id")
    suspend fun relinkSource(id: String, sourceUri: String)

    @Query("UPDATE documents SET available = :available WHERE id = :id")
    suspend fun setAvailable(id: String, available: Boolean)

    @Query("DELETE FROM document_fts WHERE documentId = :docId")
    suspend fun deleteFtsRows(docId: String)

    @Query("UPDATE documents SET ftsSource = :source WHERE id = :id")
    suspend fun setFtsSource(id: String, source: FtsSource)

    @Query("UPDATE documents SET title = :title WHERE id = :id")
    suspend fun rename(id: String, title: String)

    /**
     * These literals must match how FtsSource values are stored in the column.
     */
    @Query("SELECT id FROM documents WHERE ftsSource = 'DEVICE_EXTRACTED'")
    suspend fun extractedTextIds(): List<String>

    @Query("SELECT * FROM documents WHERE format = 'PDF' AND ftsSource = 'NONE'")
    suspend fun pdfsWithoutText(): List<DocumentEntity>

    /**
     * With ABORT, a conflicting row throws, which rolls back the enclosing transaction.
     */
    @Insert(entity = DocumentFtsEntity::class, onConflict = OnConflictStrategy.ABORT)
    suspend fun insertFtsRow(row: DocumentFtsEntity)

    /**
     * Replaces the document's FTS text. A source ranked below the one already stored
     * leaves the existing text in place; blank text clears the index for the document.
     */
    @Transaction
    suspend fun backfillFts(documentId: String, text: String, source: FtsSource) {
        val document = getById(documentId) ?: return
        // Lower-ranked sources never overwrite stored text, but an equal rank replaces it. For
        // example, stored rank 2 and incoming rank 1 returns with no change.
        if (source.rank < document.ftsSource.rank) return
        deleteFtsRows(documentId)
        // This is reached only after the old rows are deleted, so blank text leaves the document
        // with no FTS rows and marked NONE.
        if (text.isBlank()) {
            setFtsSource(documentId, FtsSource.NONE)
            return
        }
        // The title is copied at indexing time, and rename does not update this copy.
        insertFtsRow(DocumentFtsEntity(documentId, document.title, text))
        setFtsSource(documentId, source)
    }

    /** Drops text extracted on the device; text from other sources is left alone. */
    @Transaction
    suspend fun removeExtractedText(documentId: String) {
        val document = getById(documentId) ?: return
        // Text from any other source is kept.
        if (document.ftsSource != FtsSource.DEVICE_EXTRACTED) return
        deleteFtsRows(documentId)
        setFtsSource(documentId, FtsSource.NONE)
    }

    /** FTS match; returns the distinct ids of matching documents. */
    @Query("SELECT DISTINCT documentId FROM document_fts WHERE document_fts MATCH :query")
    suspend fun searchFts(query: String): List<String>

    /**
     * Ranked FTS extracts; matched terms are wrapped in the given open/close markers and
     * cut text is marked with the given ellipsis.
     */
    @Query("""
        SELECT d.id AS documentId, d.title AS title,
               snippet(document_fts, :open, :close, :ellipsis, -1, 18) AS extract
        FROM document_fts
        JOIN documents d ON d.id = document_fts.documentId
        WHERE document_fts MATCH :query
        LIMIT 12
    """)
    /**
     * Returns at most 12 hits (FTS4 keeps no rank, so in index order). The last snippet argument
     * caps each extract at 18 tokens. The query uses FTS MATCH syntax, and malformed syntax raises
     * an error instead of returning nothing.
     */
    suspend fun searchFtsExtracts(
        query: String, open: String, close: String, ellipsis: String,
    ): List<FtsHit>

    /**
     * Sets the column only, so a secondary row for the same category stays.
     */
    @Query("UPDATE documents SET primaryCategoryId = :categoryId WHERE id = :id")
    suspend fun setPrimaryCategory(id: String, categoryId: String?)

    /** Sets the primary category and drops the same category from the secondary ones. */
    @Transaction
    suspend fun setPrimaryCategoryExclusive(documentId: String, categoryId: String?) {
        setPrimaryCategory(documentId, categoryId)
        // A null category only clears the primary, so secondaries are left unchanged.
        if (categoryId == null) return
        removeSecondary(documentId, categoryId)
    }

    /**
     * A conflicting pair is ignored, so adding the same pair twice is a no-op.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun addSecondary(membership: DocumentCategoryEntity)

    /** Adds a secondary category unless it is already the document's primary one. */
    @Transaction
    suspend fun addSecondaryCategory(documentId: String, categoryId: String) {
        val document = getById(documentId) ?: return
        // Keeps a category from being both primary and secondary for one document. addSecondary
        // alone skips this check.
        if (document.primaryCategoryId == categoryId) return
        addSecondary(DocumentCategoryEntity(documentId, categoryId))
    }

    @Query("DELETE FROM document_categories WHERE documentId = :documentId AND categoryId = :categoryId")
    suspend fun removeSecondary(documentId: String, categoryId: String)

    @Query("SELECT * FROM document_categories")
    fun observeAllSecondaries(): Flow<List<DocumentCategoryEntity>>

    @Query("SELECT categoryId FROM document_categories WHERE documentId = :documentId")
    suspend fun secondaryIdsFor(documentId: String): List<String>

    /**
     * Documents kept at their source (storageMode REFERENCED), available or not.
     */
    @Query("SELECT * FROM documents WHERE storageMode = 'REFERENCED'")
    suspend fun referencedDocs(): List<DocumentEntity>

    @Query("SELECT COUNT(*) FROM documents")
    suspend fun count(): Int

    /** Ids of the documents pinned to emergency in [profileId] or globally. */
    @Query("SELECT refId FROM emergency_pins WHERE kind = 'DOCUMENT' AND (profileId = :profileId OR profileId IS NULL)")
    fun observePinnedIds(profileId: String): Flow<Set<String>>
}
