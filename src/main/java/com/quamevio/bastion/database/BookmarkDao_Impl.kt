package com.quamevio.bastion.database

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
public class BookmarkDao_Impl(
  __db: RoomDatabase,
) : BookmarkDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfBookmarkEntity: EntityInsertAdapter<BookmarkEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfBookmarkEntity = object : EntityInsertAdapter<BookmarkEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `bookmarks` (`id`,`docId`,`positionJson`,`label`,`note`,`createdAt`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: BookmarkEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.docId)
        statement.bindText(3, entity.positionJson)
        statement.bindText(4, entity.label)
        statement.bindText(5, entity.note)
        statement.bindLong(6, entity.createdAt)
      }
    }
  }

  public override fun observeForDocument(docId: String): Flow<List<BookmarkEntity>> {
    val _sql: String = "SELECT * FROM bookmarks WHERE docId = ? ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("bookmarks")) { _connection ->
      __queryBookmarks(_connection, _sql, docId)
    }
  }

  public override suspend fun getForDocument(docId: String): List<BookmarkEntity> {
    val _sql: String = "SELECT * FROM bookmarks WHERE docId = ?"
    return performSuspending(__db, true, false) { _connection ->
      __queryBookmarks(_connection, _sql, docId)
    }
  }

  public override suspend fun upsert(bookmark: BookmarkEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfBookmarkEntity.insert(_connection, bookmark)
  }

  public override suspend fun delete(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM bookmarks WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, id)
      _stmt.step()
    }
  }

  private fun __queryBookmarks(_connection: SQLiteConnection, _sql: String, docId: String): List<BookmarkEntity> {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.bindText(1, docId)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfDocId: Int = getColumnIndexOrThrow(_stmt, "docId")
      val _columnIndexOfPositionJson: Int = getColumnIndexOrThrow(_stmt, "positionJson")
      val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
      val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _result: MutableList<BookmarkEntity> = mutableListOf()
      while (_stmt.step()) {
        _result.add(BookmarkEntity(_stmt.getText(_columnIndexOfId), _stmt.getText(_columnIndexOfDocId), _stmt.getText(_columnIndexOfPositionJson), _stmt.getText(_columnIndexOfLabel), _stmt.getText(_columnIndexOfNote), _stmt.getLong(_columnIndexOfCreatedAt)))
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
