package com.quamevio.bastion.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.quamevio.bastion.library.model.FtsSource
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName", "RedundantVisibilityModifier")
public class DocumentDao_Impl(
  __db: RoomDatabase,
) : DocumentDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfDocumentEntity: EntityInsertAdapter<DocumentEntity>

  private val __insertAdapterOfDocumentFtsEntity: EntityInsertAdapter<DocumentFtsEntity>

  private val __insertAdapterOfDocumentCategoryEntity: EntityInsertAdapter<DocumentCategoryEntity>

  private val __updateAdapterOfDocumentEntity: EntityDeleteOrUpdateAdapter<DocumentEntity>

  // DocumentFormat and FtsSource are stored by constant name through these converters.
  private val __databaseConverters: DatabaseConverters = DatabaseConverters()
  init {
    this.__db = __db
    this.__insertAdapterOfDocumentEntity = object : EntityInsertAdapter<DocumentEntity>() {
      // The default @Insert strategy is ABORT: an existing id throws.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `documents` (`id`,`title`,`filePath`,`format`,`primaryCategoryId`,`aorTag`,`importedAt`,`lastOpenedAt`,`readingPositionJson`,`md5`,`ftsSource`,`storageMode`,`sourceUri`,`available`,`relativePath`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DocumentEntity) {
        __bindDocumentEntity(statement, entity)
      }
    }
    this.__insertAdapterOfDocumentFtsEntity = DocumentFtsInsertAdapter()
    this.__insertAdapterOfDocumentCategoryEntity = DocumentCategoryInsertAdapter()
    this.__updateAdapterOfDocumentEntity = object : EntityDeleteOrUpdateAdapter<DocumentEntity>() {
      protected override fun createQuery(): String = "UPDATE OR ABORT `documents` SET `id` = ?,`title` = ?,`filePath` = ?,`format` = ?,`primaryCategoryId` = ?,`aorTag` = ?,`importedAt` = ?,`lastOpenedAt` = ?,`readingPositionJson` = ?,`md5` = ?,`ftsSource` = ?,`storageMode` = ?,`sourceUri` = ?,`available` = ?,`relativePath` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: DocumentEntity) {
        __bindDocumentEntity(statement, entity)
        // The WHERE id is the 16th parameter, after the 15 SET columns.
        statement.bindText(16, entity.id)
      }
    }
  }

  // Bind positions 1 to 15 follow the column lists of the insert and update statements above.
  private fun __bindDocumentEntity(statement: SQLiteStatement, entity: DocumentEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.title)
    statement.bindText(3, entity.filePath)
    statement.bindText(4, __databaseConverters.fromDocumentFormat(entity.format))
    __bindNullableText(statement, 5, entity.primaryCategoryId)
    __bindNullableText(statement, 6, entity.aorTag)
    statement.bindLong(7, entity.importedAt)
    val _tmpLastOpenedAt: Long? = entity.lastOpenedAt
    if (_tmpLastOpenedAt == null) {
      statement.bindNull(8)
    } else {
      statement.bindLong(8, _tmpLastOpenedAt)
    }
    __bindNullableText(statement, 9, entity.readingPositionJson)
    statement.bindText(10, entity.md5)
    statement.bindText(11, __databaseConverters.fromFtsSource(entity.ftsSource))
    statement.bindText(12, entity.storageMode)
    __bindNullableText(statement, 13, entity.sourceUri)
    val _tmp: Int = if (entity.available) 1 else 0
    statement.bindLong(14, _tmp.toLong())
    __bindNullableText(statement, 15, entity.relativePath)
  }

  private fun __bindNullableText(statement: SQLiteStatement, index: Int, value: String?) {
    if (value == null) {
      statement.bindNull(index)
    } else {
      statement.bindText(index, value)
    }
  }

  public override fun observeAll(): Flow<List<DocumentEntity>> {
    val _sql: String = "SELECT * FROM documents ORDER BY importedAt DESC"
    return createFlow(__db, false, arrayOf("documents")) { _connection ->
      __queryDocuments(_connection, _sql)
    }
  }

  public override suspend fun getAllOnce(): List<DocumentEntity> {
    val _sql: String = "SELECT * FROM documents ORDER BY importedAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      __queryDocuments(_connection, _sql)
    }
  }

  public override suspend fun getById(id: String): DocumentEntity? {
    val _sql: String = "SELECT * FROM documents WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      __queryDocuments(_connection, _sql, id).firstOrNull()
    }
  }

  public override suspend fun getByMd5(md5: String): DocumentEntity? {
    val _sql: String = "SELECT * FROM documents WHERE md5 = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      __queryDocuments(_connection, _sql, md5).firstOrNull()
    }
  }

  public override suspend fun getLastOpened(): DocumentEntity? {
    val _sql: String = "SELECT * FROM documents ORDER BY lastOpenedAt IS NULL, lastOpenedAt DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      __queryDocuments(_connection, _sql).firstOrNull()
    }
  }

  public override suspend fun markOpened(id: String, openedAt: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE documents SET lastOpenedAt = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindLong(1, openedAt)
      _stmt.bindText(2, id)
      _stmt.step()
    }
  }

  public override suspend fun saveReadingPosition(
    id: String,
    positionJson: String,
    openedAt: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE documents SET readingPositionJson = ?, lastOpenedAt = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, positionJson)
      _stmt.bindLong(2, openedAt)
      _stmt.bindText(3, id)
      _stmt.step()
    }
  }

  public override suspend fun insert(document: DocumentEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDocumentEntity.insert(_connection, document)
  }

  public override suspend fun update(document: DocumentEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfDocumentEntity.handle(_connection, document)
  }

  public override suspend fun deleteById(id: String): Unit = __execute("DELETE FROM documents WHERE id = ?", id)

  public override suspend fun deleteDocument(documentId: String): Unit = performInTransactionSuspending(__db) {
    super@DocumentDao_Impl.deleteDocument(documentId)
  }

  public override suspend fun relativePathsOldestFirst(): List<String> {
    val _sql: String = "SELECT relativePath FROM documents ORDER BY rowid ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          // The column is nullable while the list is not: rows without a path are skipped.
          if (!_stmt.isNull(0)) {
            _result.add(_stmt.getText(0))
          }
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun md5AtRelativePath(relativePath: String): String? {
    val _sql: String = "SELECT md5 FROM documents WHERE relativePath = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      __queryStrings(_connection, _sql, relativePath).firstOrNull()
    }
  }

  public override suspend fun setRelativePath(id: String, relativePath: String): Unit =
      __execute("UPDATE documents SET relativePath = ? WHERE id = ?", relativePath, id)

  public override suspend fun relinkSource(id: String, sourceUri: String): Unit =
      __execute("UPDATE documents SET sourceUri = ? WHERE id = ?", sourceUri, id)

  public override suspend fun setAvailable(id: String, available: Boolean): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE documents SET available = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      val _tmp: Int = if (available) 1 else 0
      _stmt.bindLong(1, _tmp.toLong())
      _stmt.bindText(2, id)
      _stmt.step()
    }
  }

  public override suspend fun deleteFtsRows(docId: String): Unit =
      __execute("DELETE FROM document_fts WHERE documentId = ?", docId)

  public override suspend fun setFtsSource(id: String, source: FtsSource): Unit =
      __execute("UPDATE documents SET ftsSource = ? WHERE id = ?", __databaseConverters.fromFtsSource(source), id)

  public override suspend fun rename(id: String, title: String): Unit =
      __execute("UPDATE documents SET title = ? WHERE id = ?", title, id)

  public override suspend fun extractedTextIds(): List<String> {
    val _sql: String = "SELECT id FROM documents WHERE ftsSource = 'DEVICE_EXTRACTED'"
    return performSuspending(__db, true, false) { _connection ->
      __queryStrings(_connection, _sql)
    }
  }

  public override suspend fun pdfsWithoutText(): List<DocumentEntity> {
    val _sql: String = "SELECT * FROM documents WHERE format = 'PDF' AND ftsSource = 'NONE'"
    return performSuspending(__db, true, false) { _connection ->
      __queryDocuments(_connection, _sql)
    }
  }

  public override suspend fun insertFtsRow(row: DocumentFtsEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDocumentFtsEntity.insert(_connection, row)
  }

  public override suspend fun backfillFts(
    documentId: String,
    text: String,
    source: FtsSource,
  ): Unit = performInTransactionSuspending(__db) {
    super@DocumentDao_Impl.backfillFts(documentId, text, source)
  }

  public override suspend fun removeExtractedText(documentId: String): Unit = performInTransactionSuspending(__db) {
    super@DocumentDao_Impl.removeExtractedText(documentId)
  }

  public override suspend fun searchFts(query: String): List<String> {
    val _sql: String = "SELECT DISTINCT documentId FROM document_fts WHERE document_fts MATCH ?"
    return performSuspending(__db, true, false) { _connection ->
      __queryStrings(_connection, _sql, query)
    }
  }

  public override suspend fun searchFtsExtracts(
    query: String,
    open: String,
    close: String,
    ellipsis: String,
  ): List<FtsHit> {
    val _sql: String = "SELECT d.id AS documentId, d.title AS title, snippet(document_fts, ?, ?, ?, -1, 18) AS extract FROM document_fts JOIN documents d ON d.id = document_fts.documentId WHERE document_fts MATCH ? LIMIT 12"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, open)
        _stmt.bindText(2, close)
        _stmt.bindText(3, ellipsis)
        _stmt.bindText(4, query)
        val _columnIndexOfDocumentId: Int = getColumnIndexOrThrow(_stmt, "documentId")
        val _columnIndexOfExtract: Int = getColumnIndexOrThrow(_stmt, "extract")
        val _result: MutableList<FtsHit> = mutableListOf()
        while (_stmt.step()) {
          _result.add(FtsHit(_stmt.getText(_columnIndexOfDocumentId), _stmt.getText(_columnIndexOfExtract)))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setPrimaryCategory(id: String, categoryId: String?): Unit =
      __execute("UPDATE documents SET primaryCategoryId = ? WHERE id = ?", categoryId, id)

  public override suspend fun setPrimaryCategoryExclusive(documentId: String, categoryId: String?): Unit = performInTransactionSuspending(__db) {
    super@DocumentDao_Impl.setPrimaryCategoryExclusive(documentId, categoryId)
  }

  public override suspend fun addSecondary(membership: DocumentCategoryEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDocumentCategoryEntity.insert(_connection, membership)
  }

  public override suspend fun addSecondaryCategory(documentId: String, categoryId: String): Unit = performInTransactionSuspending(__db) {
    super@DocumentDao_Impl.addSecondaryCategory(documentId, categoryId)
  }

  public override suspend fun removeSecondary(documentId: String, categoryId: String): Unit =
      __execute("DELETE FROM document_categories WHERE documentId = ? AND categoryId = ?", documentId, categoryId)

  public override fun observeAllSecondaries(): Flow<List<DocumentCategoryEntity>> {
    val _sql: String = "SELECT * FROM document_categories"
    return createFlow(__db, false, arrayOf("document_categories")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfDocumentId: Int = getColumnIndexOrThrow(_stmt, "documentId")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _result: MutableList<DocumentCategoryEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(DocumentCategoryEntity(_stmt.getText(_columnIndexOfDocumentId), _stmt.getText(_columnIndexOfCategoryId)))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun secondaryIdsFor(documentId: String): List<String> {
    val _sql: String = "SELECT categoryId FROM document_categories WHERE documentId = ?"
    return performSuspending(__db, true, false) { _connection ->
      __queryStrings(_connection, _sql, documentId)
    }
  }

  public override suspend fun referencedDocs(): List<DocumentEntity> {
    val _sql: String = "SELECT * FROM documents WHERE storageMode = 'REFERENCED'"
    return performSuspending(__db, true, false) { _connection ->
      __queryDocuments(_connection, _sql)
    }
  }

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM documents"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      }
    }
  }

  public override fun observePinnedIds(profileId: String): Flow<Set<String>> {
    val _sql: String = "SELECT refId FROM emergency_pins WHERE kind = 'DOCUMENT' AND (profileId = ? OR profileId IS NULL)"
    return createFlow(__db, false, arrayOf("emergency_pins")) { _connection ->
      __queryStrings(_connection, _sql, profileId).toSet()
    }
  }

  // Runs one write statement; a null argument binds SQL NULL.
  private suspend fun __execute(_sql: String, vararg _args: String?): Unit = performSuspending(__db, false, true) { _connection ->
    _connection.prepare(_sql).use { _stmt ->
      __bindArgs(_stmt, _args)
      _stmt.step()
    }
  }

  private fun __bindArgs(_stmt: SQLiteStatement, _args: Array<out String?>) {
    _args.forEachIndexed { _index, _arg -> __bindNullableText(_stmt, _index + 1, _arg) }
  }

  // First column of every row, as text.
  private fun __queryStrings(_connection: SQLiteConnection, _sql: String, vararg _args: String): List<String> {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      __bindArgs(_stmt, _args)
      val _result: MutableList<String> = mutableListOf()
      while (_stmt.step()) {
        _result.add(_stmt.getText(0))
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  private fun __queryDocuments(_connection: SQLiteConnection, _sql: String, vararg _args: String): List<DocumentEntity> {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      __bindArgs(_stmt, _args)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
      val _columnIndexOfFormat: Int = getColumnIndexOrThrow(_stmt, "format")
      val _columnIndexOfPrimaryCategoryId: Int = getColumnIndexOrThrow(_stmt, "primaryCategoryId")
      val _columnIndexOfAorTag: Int = getColumnIndexOrThrow(_stmt, "aorTag")
      val _columnIndexOfImportedAt: Int = getColumnIndexOrThrow(_stmt, "importedAt")
      val _columnIndexOfLastOpenedAt: Int = getColumnIndexOrThrow(_stmt, "lastOpenedAt")
      val _columnIndexOfReadingPositionJson: Int = getColumnIndexOrThrow(_stmt, "readingPositionJson")
      val _columnIndexOfMd5: Int = getColumnIndexOrThrow(_stmt, "md5")
      val _columnIndexOfFtsSource: Int = getColumnIndexOrThrow(_stmt, "ftsSource")
      val _columnIndexOfStorageMode: Int = getColumnIndexOrThrow(_stmt, "storageMode")
      val _columnIndexOfSourceUri: Int = getColumnIndexOrThrow(_stmt, "sourceUri")
      val _columnIndexOfAvailable: Int = getColumnIndexOrThrow(_stmt, "available")
      val _columnIndexOfRelativePath: Int = getColumnIndexOrThrow(_stmt, "relativePath")
      val _result: MutableList<DocumentEntity> = mutableListOf()
      while (_stmt.step()) {
        _result.add(DocumentEntity(
          _stmt.getText(_columnIndexOfId),
          _stmt.getText(_columnIndexOfTitle),
          _stmt.getText(_columnIndexOfFilePath),
          __databaseConverters.toDocumentFormat(_stmt.getText(_columnIndexOfFormat)),
          if (_stmt.isNull(_columnIndexOfPrimaryCategoryId)) null else _stmt.getText(_columnIndexOfPrimaryCategoryId),
          if (_stmt.isNull(_columnIndexOfAorTag)) null else _stmt.getText(_columnIndexOfAorTag),
          _stmt.getLong(_columnIndexOfImportedAt),
          if (_stmt.isNull(_columnIndexOfLastOpenedAt)) null else _stmt.getLong(_columnIndexOfLastOpenedAt),
          if (_stmt.isNull(_columnIndexOfReadingPositionJson)) null else _stmt.getText(_columnIndexOfReadingPositionJson),
          _stmt.getText(_columnIndexOfMd5),
          __databaseConverters.toFtsSource(_stmt.getText(_columnIndexOfFtsSource)),
          _stmt.getText(_columnIndexOfStorageMode),
          if (_stmt.isNull(_columnIndexOfSourceUri)) null else _stmt.getText(_columnIndexOfSourceUri),
          _stmt.getLong(_columnIndexOfAvailable).toInt() != 0,
          if (_stmt.isNull(_columnIndexOfRelativePath)) null else _stmt.getText(_columnIndexOfRelativePath),
        ))
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Empty: DatabaseConverters is not a provided converter, so this DAO makes its own.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
