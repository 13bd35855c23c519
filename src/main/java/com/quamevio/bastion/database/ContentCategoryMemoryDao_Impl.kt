/*
 * Stores and reads rows of the content_category_memory table, each linking an md5 to a categoryId
 * with an isPrimary flag. upsert sends a whole list through one insert adapter, built in init,
 * inside a writable transaction. forMd5 prepares a SELECT, maps each result row back into an
 * entity and closes the statement in finally. Both methods share only the RoomDatabase passed to
 * the constructor.
 */
package com.quamevio.bastion.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

public class ContentCategoryMemoryDao_Impl(
  __db: RoomDatabase,
) : ContentCategoryMemoryDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfContentCategoryMemoryEntity:
      EntityInsertAdapter<ContentCategoryMemoryEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfContentCategoryMemoryEntity = object :
        EntityInsertAdapter<ContentCategoryMemoryEntity>() {
      // OR REPLACE means a row whose md5 and categoryId (the composite primary key) already exist
      // is replaced, so saving it again updates isPrimary instead of failing on conflict.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `content_category_memory` (`md5`,`categoryId`,`isPrimary`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ContentCategoryMemoryEntity) {
        statement.bindText(1, entity.md5)
        statement.bindText(2, entity.categoryId)
        // SQLite has no boolean type, so isPrimary is stored as 1 or 0; forMd5 reads any non-zero
        // value back as true.
        val _tmp: Int = if (entity.isPrimary) 1 else 0
        statement.bindLong(3, _tmp.toLong())
      }
    }
  }

  /**
   * The flags false, true ask for a writable connection inside a transaction, so the list is
   * written as one unit and an exception rolls back every row; an empty list writes nothing.
   */
  public override suspend fun upsert(rows: List<ContentCategoryMemoryEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfContentCategoryMemoryEntity.insert(_connection, rows)
  }

  public override suspend fun forMd5(md5: String): List<ContentCategoryMemoryEntity> {
    val _sql: String = "SELECT * FROM content_category_memory WHERE md5 = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, md5)
        // Column positions are found by name once, before stepping, so mapping does not depend on
        // the column order SELECT * returns; a missing column throws.
        val _columnIndexOfMd5: Int = getColumnIndexOrThrow(_stmt, "md5")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfIsPrimary: Int = getColumnIndexOrThrow(_stmt, "isPrimary")
        val _result: MutableList<ContentCategoryMemoryEntity> = mutableListOf()
        // Each step() moves to the next matching row; an md5 with no rows yields an empty list.
        while (_stmt.step()) {
          val _item: ContentCategoryMemoryEntity
          val _tmpMd5: String
          _tmpMd5 = _stmt.getText(_columnIndexOfMd5)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpIsPrimary: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsPrimary).toInt()
          _tmpIsPrimary = _tmp != 0
          _item =
              ContentCategoryMemoryEntity(md5 = _tmpMd5, categoryId = _tmpCategoryId, isPrimary =
              _tmpIsPrimary)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when reading a row throws.
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
