package com.quamevio.bastion.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName", "RedundantVisibilityModifier")
public class CategoryDao_Impl(
  __db: RoomDatabase,
) : CategoryDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfCategoryEntity: EntityInsertAdapter<CategoryEntity>

  private val __updateAdapterOfCategoryEntity: EntityDeleteOrUpdateAdapter<CategoryEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfCategoryEntity = object : EntityInsertAdapter<CategoryEntity>() {
      // OR IGNORE: a (module, name) already taken inserts nothing and insertAndReturnId gives -1.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `categories` (`id`,`module`,`name`,`colorToken`,`isBuiltIn`,`sortOrder`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CategoryEntity) {
        __bindCategoryEntity(statement, entity)
      }
    }
    this.__updateAdapterOfCategoryEntity = object : EntityDeleteOrUpdateAdapter<CategoryEntity>() {
      protected override fun createQuery(): String = "UPDATE OR ABORT `categories` SET `id` = ?,`module` = ?,`name` = ?,`colorToken` = ?,`isBuiltIn` = ?,`sortOrder` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CategoryEntity) {
        __bindCategoryEntity(statement, entity)
        statement.bindText(7, entity.id)
      }
    }
  }

  private fun __bindCategoryEntity(statement: SQLiteStatement, entity: CategoryEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.module)
    statement.bindText(3, entity.name)
    val _tmpColorToken: String? = entity.colorToken
    if (_tmpColorToken == null) {
      statement.bindNull(4)
    } else {
      statement.bindText(4, _tmpColorToken)
    }
    val _tmp: Int = if (entity.isBuiltIn) 1 else 0
    statement.bindLong(5, _tmp.toLong())
    statement.bindLong(6, entity.sortOrder.toLong())
  }

  public override suspend fun getByModule(module: String): List<CategoryEntity> {
    val _sql: String = "SELECT * FROM categories WHERE module = ? ORDER BY sortOrder ASC, name ASC"
    return performSuspending(__db, true, false) { _connection ->
      __queryCategories(_connection, _sql, module)
    }
  }

  public override fun observeByModule(module: String): Flow<List<CategoryEntity>> {
    val _sql: String = "SELECT * FROM categories WHERE module = ? ORDER BY sortOrder ASC, name ASC"
    return createFlow(__db, false, arrayOf("categories")) { _connection ->
      __queryCategories(_connection, _sql, module)
    }
  }

  public override suspend fun insert(category: CategoryEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfCategoryEntity.insertAndReturnId(_connection, category)
    _result
  }

  public override suspend fun nextSortOrder(module: String): Int {
    val _sql: String = "SELECT COALESCE(MAX(sortOrder), -1) + 1 FROM categories WHERE module = ?"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindText(1, module)
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      }
    }
  }

  public override suspend fun rename(id: String, name: String): Unit = __execute("UPDATE categories SET name = ? WHERE id = ?", name, id)

  public override suspend fun setColor(id: String, colorToken: String?): Unit = __execute("UPDATE categories SET colorToken = ? WHERE id = ?", colorToken, id)

  public override suspend fun delete(id: String): Unit = __execute("DELETE FROM categories WHERE id = ?", id)

  public override suspend fun update(category: CategoryEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfCategoryEntity.handle(_connection, category)
  }

  // A null argument binds SQL NULL.
  private suspend fun __execute(_sql: String, vararg _args: String?): Unit = performSuspending(__db, false, true) { _connection ->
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

  private fun __queryCategories(_connection: SQLiteConnection, _sql: String, module: String): List<CategoryEntity> {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.bindText(1, module)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfModule: Int = getColumnIndexOrThrow(_stmt, "module")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfColorToken: Int = getColumnIndexOrThrow(_stmt, "colorToken")
      val _columnIndexOfIsBuiltIn: Int = getColumnIndexOrThrow(_stmt, "isBuiltIn")
      val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
      val _result: MutableList<CategoryEntity> = mutableListOf()
      while (_stmt.step()) {
        _result.add(readCategory(_stmt, _columnIndexOfId, _columnIndexOfModule, _columnIndexOfName, _columnIndexOfColorToken, _columnIndexOfIsBuiltIn, _columnIndexOfSortOrder))
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()

    /** One categories row at the given column indices; CategoryCleanupDao_Impl reads them too. */
    internal fun readCategory(
      _stmt: SQLiteStatement,
      _columnIndexOfId: Int,
      _columnIndexOfModule: Int,
      _columnIndexOfName: Int,
      _columnIndexOfColorToken: Int,
      _columnIndexOfIsBuiltIn: Int,
      _columnIndexOfSortOrder: Int,
    ): CategoryEntity = CategoryEntity(
      _stmt.getText(_columnIndexOfId),
      _stmt.getText(_columnIndexOfModule),
      _stmt.getText(_columnIndexOfName),
      if (_stmt.isNull(_columnIndexOfColorToken)) null else _stmt.getText(_columnIndexOfColorToken),
      _stmt.getLong(_columnIndexOfIsBuiltIn).toInt() != 0,
      _stmt.getLong(_columnIndexOfSortOrder).toInt(),
    )
  }
}
