package com.quamevio.bastion.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName", "RedundantVisibilityModifier")
public class CategoryCleanupDao_Impl(
  __db: RoomDatabase,
) : CategoryCleanupDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfDocumentCategoryEntity: EntityInsertAdapter<DocumentCategoryEntity>

  private val __insertAdapterOfToolShortcutCategoryEntity: EntityInsertAdapter<ToolShortcutCategoryEntity>

  private val __insertAdapterOfContentCategoryMemoryEntity: EntityInsertAdapter<ContentCategoryMemoryEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfDocumentCategoryEntity = DocumentCategoryInsertAdapter()
    this.__insertAdapterOfToolShortcutCategoryEntity = ToolShortcutCategoryInsertAdapter()
    this.__insertAdapterOfContentCategoryMemoryEntity = object : EntityInsertAdapter<ContentCategoryMemoryEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `content_category_memory` (`md5`,`categoryId`,`isPrimary`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ContentCategoryMemoryEntity) {
        statement.bindText(1, entity.md5)
        statement.bindText(2, entity.categoryId)
        val _tmp: Int = if (entity.isPrimary) 1 else 0
        statement.bindLong(3, _tmp.toLong())
      }
    }
  }

  public override suspend fun setDocumentPrimary(id: String, categoryId: String?): Unit =
      __execute("UPDATE documents SET primaryCategoryId = ? WHERE id = ?", listOf(categoryId, id))

  public override suspend fun addDocumentSecondary(row: DocumentCategoryEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDocumentCategoryEntity.insert(_connection, row)
  }

  public override suspend fun removeDocumentSecondaries(id: String, categoryIds: List<String>): Unit =
      __execute(__inList("DELETE FROM document_categories WHERE documentId = ? AND categoryId IN (", categoryIds.size, ")"), listOf(id) + categoryIds)

  public override suspend fun setShortcutPrimary(id: String, categoryId: String?): Unit =
      __execute("UPDATE tool_shortcuts SET primaryCategoryId = ? WHERE id = ?", listOf(categoryId, id))

  public override suspend fun addShortcutSecondary(row: ToolShortcutCategoryEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfToolShortcutCategoryEntity.insert(_connection, row)
  }

  public override suspend fun removeShortcutSecondaries(id: String, categoryIds: List<String>): Unit =
      __execute(__inList("DELETE FROM tool_shortcut_categories WHERE shortcutId = ? AND categoryId IN (", categoryIds.size, ")"), listOf(id) + categoryIds)

  public override suspend fun putMemory(row: ContentCategoryMemoryEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfContentCategoryMemoryEntity.insert(_connection, row)
  }

  public override suspend fun removeMemory(md5: String, categoryIds: List<String>): Unit =
      __execute(__inList("DELETE FROM content_category_memory WHERE md5 = ? AND categoryId IN (", categoryIds.size, ")"), listOf(md5) + categoryIds)

  public override suspend fun setNameAndColor(id: String, name: String, colorToken: String?): Unit =
      __execute("UPDATE categories SET name = ?, colorToken = ? WHERE id = ?", listOf(name, colorToken, id))

  public override suspend fun rename(id: String, name: String): Unit =
      __execute("UPDATE categories SET name = ? WHERE id = ?", listOf(name, id))

  public override suspend fun deleteCategories(ids: List<String>): Unit =
      __execute(__inList("DELETE FROM categories WHERE id IN (", ids.size, ")"), ids)

  public override suspend fun documentPaths(): List<ItemPathRow> {
    val _sql: String = "SELECT id, relativePath FROM documents WHERE relativePath IS NOT NULL"
    return __query(_sql) { _stmt -> ItemPathRow(_stmt.getText(0), if (_stmt.isNull(1)) null else _stmt.getText(1)) }
  }

  public override suspend fun documentRelativePaths(): List<String> {
    val _sql: String = "SELECT relativePath FROM documents WHERE relativePath IS NOT NULL"
    return __query(_sql) { _stmt -> _stmt.getText(0) }
  }

  public override suspend fun documentPrimaries(): List<ItemPrimaryRow> {
    val _sql: String = "SELECT id, primaryCategoryId FROM documents"
    return __query(_sql) { _stmt -> ItemPrimaryRow(_stmt.getText(0), if (_stmt.isNull(1)) null else _stmt.getText(1)) }
  }

  public override suspend fun documentSecondaries(): List<MembershipRow> {
    val _sql: String = "SELECT documentId AS itemId, categoryId FROM document_categories"
    return __query(_sql) { _stmt -> MembershipRow(_stmt.getText(0), _stmt.getText(1)) }
  }

  public override suspend fun shortcutPrimaries(): List<ItemPrimaryRow> {
    val _sql: String = "SELECT id, primaryCategoryId FROM tool_shortcuts"
    return __query(_sql) { _stmt -> ItemPrimaryRow(_stmt.getText(0), if (_stmt.isNull(1)) null else _stmt.getText(1)) }
  }

  public override suspend fun shortcutSecondaries(): List<MembershipRow> {
    val _sql: String = "SELECT shortcutId AS itemId, categoryId FROM tool_shortcut_categories"
    return __query(_sql) { _stmt -> MembershipRow(_stmt.getText(0), _stmt.getText(1)) }
  }

  public override suspend fun allCategories(): List<CategoryEntity> {
    val _sql: String = "SELECT * FROM categories"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfModule: Int = getColumnIndexOrThrow(_stmt, "module")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfColorToken: Int = getColumnIndexOrThrow(_stmt, "colorToken")
        val _columnIndexOfIsBuiltIn: Int = getColumnIndexOrThrow(_stmt, "isBuiltIn")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _result: MutableList<CategoryEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(CategoryDao_Impl.readCategory(_stmt, _columnIndexOfId, _columnIndexOfModule, _columnIndexOfName, _columnIndexOfColorToken, _columnIndexOfIsBuiltIn, _columnIndexOfSortOrder))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allMemory(): List<ContentCategoryMemoryEntity> {
    val _sql: String = "SELECT * FROM content_category_memory"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfMd5: Int = getColumnIndexOrThrow(_stmt, "md5")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfIsPrimary: Int = getColumnIndexOrThrow(_stmt, "isPrimary")
        val _result: MutableList<ContentCategoryMemoryEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(ContentCategoryMemoryEntity(_stmt.getText(_columnIndexOfMd5), _stmt.getText(_columnIndexOfCategoryId), _stmt.getLong(_columnIndexOfIsPrimary).toInt() != 0))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  // One placeholder per list element, as Room expands an IN (:list) parameter.
  private fun __inList(_head: String, _inputSize: Int, _tail: String): String {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append(_head)
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(_tail)
    return _stringBuilder.toString()
  }

  private suspend fun __execute(_sql: String, _args: List<String?>): Unit = performSuspending(__db, false, true) { _connection ->
    _connection.prepare(_sql).use { _stmt ->
      _args.forEachIndexed { _index, _arg ->
        if (_arg == null) {
          _stmt.bindNull(_index + 1)
        } else {
          _stmt.bindText(_index + 1, _arg)
        }
      }
      _stmt.step()
    }
  }

  // The projections here are read by position, in SELECT order.
  private suspend fun <T> __query(_sql: String, _row: (SQLiteStatement) -> T): List<T> = performSuspending(__db, true, false) { _connection: SQLiteConnection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _result: MutableList<T> = mutableListOf()
      while (_stmt.step()) {
        _result.add(_row(_stmt))
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
