package com.quamevio.bastion.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class HighlightDao_Impl(
  __db: RoomDatabase,
) : HighlightDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfHighlightEntity: EntityInsertAdapter<HighlightEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfHighlightEntity = object : EntityInsertAdapter<HighlightEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `highlights` (`id`,`docId`,`kind`,`itemIndex`,`startChar`,`endChar`,`rectLeft`,`rectTop`,`rectWidth`,`rectHeight`,`snippet`,`note`,`createdAt`,`locatorJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: HighlightEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.docId)
        statement.bindText(3, entity.kind)
        statement.bindLong(4, entity.itemIndex.toLong())
        val _tmpStartChar: Int? = entity.startChar
        if (_tmpStartChar == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpStartChar.toLong())
        }
        val _tmpEndChar: Int? = entity.endChar
        if (_tmpEndChar == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpEndChar.toLong())
        }
        val _tmpRectLeft: Float? = entity.rectLeft
        if (_tmpRectLeft == null) {
          statement.bindNull(7)
        } else {
          statement.bindDouble(7, _tmpRectLeft.toDouble())
        }
        val _tmpRectTop: Float? = entity.rectTop
        if (_tmpRectTop == null) {
          statement.bindNull(8)
        } else {
          statement.bindDouble(8, _tmpRectTop.toDouble())
        }
        val _tmpRectWidth: Float? = entity.rectWidth
        if (_tmpRectWidth == null) {
          statement.bindNull(9)
        } else {
          statement.bindDouble(9, _tmpRectWidth.toDouble())
        }
        val _tmpRectHeight: Float? = entity.rectHeight
        if (_tmpRectHeight == null) {
          statement.bindNull(10)
        } else {
          statement.bindDouble(10, _tmpRectHeight.toDouble())
        }
        statement.bindText(11, entity.snippet)
        statement.bindText(12, entity.note)
        statement.bindLong(13, entity.createdAt)
        val _tmpLocatorJson: String? = entity.locatorJson
        if (_tmpLocatorJson == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpLocatorJson)
        }
      }
    }
  }

  public override suspend fun upsert(highlight: HighlightEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfHighlightEntity.insert(_connection, highlight)
  }

  public override fun observeForDocument(docId: String): Flow<List<HighlightEntity>> {
    val _sql: String = "SELECT * FROM highlights WHERE docId = ? ORDER BY itemIndex, startChar"
    return createFlow(__db, false, arrayOf("highlights")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, docId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDocId: Int = getColumnIndexOrThrow(_stmt, "docId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfItemIndex: Int = getColumnIndexOrThrow(_stmt, "itemIndex")
        val _columnIndexOfStartChar: Int = getColumnIndexOrThrow(_stmt, "startChar")
        val _columnIndexOfEndChar: Int = getColumnIndexOrThrow(_stmt, "endChar")
        val _columnIndexOfRectLeft: Int = getColumnIndexOrThrow(_stmt, "rectLeft")
        val _columnIndexOfRectTop: Int = getColumnIndexOrThrow(_stmt, "rectTop")
        val _columnIndexOfRectWidth: Int = getColumnIndexOrThrow(_stmt, "rectWidth")
        val _columnIndexOfRectHeight: Int = getColumnIndexOrThrow(_stmt, "rectHeight")
        val _columnIndexOfSnippet: Int = getColumnIndexOrThrow(_stmt, "snippet")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLocatorJson: Int = getColumnIndexOrThrow(_stmt, "locatorJson")
        val _result: MutableList<HighlightEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: HighlightEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDocId: String
          _tmpDocId = _stmt.getText(_columnIndexOfDocId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpItemIndex: Int
          _tmpItemIndex = _stmt.getLong(_columnIndexOfItemIndex).toInt()
          val _tmpStartChar: Int?
          if (_stmt.isNull(_columnIndexOfStartChar)) {
            _tmpStartChar = null
          } else {
            _tmpStartChar = _stmt.getLong(_columnIndexOfStartChar).toInt()
          }
          val _tmpEndChar: Int?
          if (_stmt.isNull(_columnIndexOfEndChar)) {
            _tmpEndChar = null
          } else {
            _tmpEndChar = _stmt.getLong(_columnIndexOfEndChar).toInt()
          }
          val _tmpRectLeft: Float?
          if (_stmt.isNull(_columnIndexOfRectLeft)) {
            _tmpRectLeft = null
          } else {
            _tmpRectLeft = _stmt.getDouble(_columnIndexOfRectLeft).toFloat()
          }
          val _tmpRectTop: Float?
          if (_stmt.isNull(_columnIndexOfRectTop)) {
            _tmpRectTop = null
          } else {
            _tmpRectTop = _stmt.getDouble(_columnIndexOfRectTop).toFloat()
          }
          val _tmpRectWidth: Float?
          if (_stmt.isNull(_columnIndexOfRectWidth)) {
            _tmpRectWidth = null
          } else {
            _tmpRectWidth = _stmt.getDouble(_columnIndexOfRectWidth).toFloat()
          }
          val _tmpRectHeight: Float?
          if (_stmt.isNull(_columnIndexOfRectHeight)) {
            _tmpRectHeight = null
          } else {
            _tmpRectHeight = _stmt.getDouble(_columnIndexOfRectHeight).toFloat()
          }
          val _tmpSnippet: String
          _tmpSnippet = _stmt.getText(_columnIndexOfSnippet)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLocatorJson: String?
          if (_stmt.isNull(_columnIndexOfLocatorJson)) {
            _tmpLocatorJson = null
          } else {
            _tmpLocatorJson = _stmt.getText(_columnIndexOfLocatorJson)
          }
          _item = HighlightEntity(_tmpId,_tmpDocId,_tmpKind,_tmpItemIndex,_tmpStartChar,_tmpEndChar,_tmpRectLeft,_tmpRectTop,_tmpRectWidth,_tmpRectHeight,_tmpSnippet,_tmpNote,_tmpCreatedAt,_tmpLocatorJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getForDocument(docId: String): List<HighlightEntity> {
    val _sql: String = "SELECT * FROM highlights WHERE docId = ? ORDER BY itemIndex, startChar"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, docId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDocId: Int = getColumnIndexOrThrow(_stmt, "docId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfItemIndex: Int = getColumnIndexOrThrow(_stmt, "itemIndex")
        val _columnIndexOfStartChar: Int = getColumnIndexOrThrow(_stmt, "startChar")
        val _columnIndexOfEndChar: Int = getColumnIndexOrThrow(_stmt, "endChar")
        val _columnIndexOfRectLeft: Int = getColumnIndexOrThrow(_stmt, "rectLeft")
        val _columnIndexOfRectTop: Int = getColumnIndexOrThrow(_stmt, "rectTop")
        val _columnIndexOfRectWidth: Int = getColumnIndexOrThrow(_stmt, "rectWidth")
        val _columnIndexOfRectHeight: Int = getColumnIndexOrThrow(_stmt, "rectHeight")
        val _columnIndexOfSnippet: Int = getColumnIndexOrThrow(_stmt, "snippet")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLocatorJson: Int = getColumnIndexOrThrow(_stmt, "locatorJson")
        val _result: MutableList<HighlightEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: HighlightEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDocId: String
          _tmpDocId = _stmt.getText(_columnIndexOfDocId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpItemIndex: Int
          _tmpItemIndex = _stmt.getLong(_columnIndexOfItemIndex).toInt()
          val _tmpStartChar: Int?
          if (_stmt.isNull(_columnIndexOfStartChar)) {
            _tmpStartChar = null
          } else {
            _tmpStartChar = _stmt.getLong(_columnIndexOfStartChar).toInt()
          }
          val _tmpEndChar: Int?
          if (_stmt.isNull(_columnIndexOfEndChar)) {
            _tmpEndChar = null
          } else {
            _tmpEndChar = _stmt.getLong(_columnIndexOfEndChar).toInt()
          }
          val _tmpRectLeft: Float?
          if (_stmt.isNull(_columnIndexOfRectLeft)) {
            _tmpRectLeft = null
          } else {
            _tmpRectLeft = _stmt.getDouble(_columnIndexOfRectLeft).toFloat()
          }
          val _tmpRectTop: Float?
          if (_stmt.isNull(_columnIndexOfRectTop)) {
            _tmpRectTop = null
          } else {
            _tmpRectTop = _stmt.getDouble(_columnIndexOfRectTop).toFloat()
          }
          val _tmpRectWidth: Float?
          if (_stmt.isNull(_columnIndexOfRectWidth)) {
            _tmpRectWidth = null
          } else {
            _tmpRectWidth = _stmt.getDouble(_columnIndexOfRectWidth).toFloat()
          }
          val _tmpRectHeight: Float?
          if (_stmt.isNull(_columnIndexOfRectHeight)) {
            _tmpRectHeight = null
          } else {
            _tmpRectHeight = _stmt.getDouble(_columnIndexOfRectHeight).toFloat()
          }
          val _tmpSnippet: String
          _tmpSnippet = _stmt.getText(_columnIndexOfSnippet)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLocatorJson: String?
          if (_stmt.isNull(_columnIndexOfLocatorJson)) {
            _tmpLocatorJson = null
          } else {
            _tmpLocatorJson = _stmt.getText(_columnIndexOfLocatorJson)
          }
          _item = HighlightEntity(_tmpId,_tmpDocId,_tmpKind,_tmpItemIndex,_tmpStartChar,_tmpEndChar,_tmpRectLeft,_tmpRectTop,_tmpRectWidth,_tmpRectHeight,_tmpSnippet,_tmpNote,_tmpCreatedAt,_tmpLocatorJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun rename(id: String, note: String): Unit {
    val _sql: String = "UPDATE highlights SET note = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, note)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(id: String): Unit {
    val _sql: String = "DELETE FROM highlights WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
