/*
 * Implements AnnotationLayerDao over a RoomDatabase using prepared SQLiteStatements. Write methods
 * run through performSuspending as non-read-only inside a transaction, while point and list reads
 * run read-only without one. observeAll instead goes through createFlow, which reruns its query
 * whenever annotation_layers changes. Every read resolves column positions by name, then builds
 * AnnotationLayerEntity rows, turning the visible integer into a Boolean and SQL NULL into Kotlin
 * null. Each statement is closed in a finally block.
 */
package com.quamevio.bastion.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("ktlint:standard:max-line-length", "ktlint:standard:class-signature", "ktlint:standard:annotation", "ktlint:standard:property-wrapping", "ktlint:standard:string-template", "ktlint:standard:unnecessary-parentheses-before-trailing-lambda", "ktlint:standard:chain-wrapping", "UNCHECKED_CAST", "UNUSED_PARAMETER")
class AnnotationLayerDao_Impl(
  __db: RoomDatabase,
) : AnnotationLayerDao {
  /**
   * Source of the connections used by every query and write below.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by each upsert call.
   */
  private val __insertAdapterOfAnnotationLayerEntity: EntityInsertAdapter<AnnotationLayerEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfAnnotationLayerEntity = object : EntityInsertAdapter<AnnotationLayerEntity>() {
      // The column order in this SQL fixes the bind indexes 1 to 8 used in bind below, so both
      // must change together. OR REPLACE matches the DAO's REPLACE conflict strategy.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `annotation_layers` (`id`,`name`,`visible`,`sortOrder`,`aorTag`,`createdAt`,`alias`,`authorCallsign`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AnnotationLayerEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        // Booleans are stored as INTEGER 1 or 0. The read paths treat any non-zero value as true.
        val _tmp: Int = if (entity.visible) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        // Int is widened to Long because statements only bind 64-bit integers.
        statement.bindLong(4, entity.sortOrder.toLong())
        // A null tag is bound as SQL NULL rather than text, so later reads see isNull and restore
        // null.
        val _tmpAorTag: String? = entity.aorTag
        if (_tmpAorTag == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpAorTag)
        }
        statement.bindLong(6, entity.createdAt)
        val _tmpAlias: String? = entity.alias
        if (_tmpAlias == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpAlias)
        }
        val _tmpAuthorCallsign: String? = entity.authorCallsign
        if (_tmpAuthorCallsign == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpAuthorCallsign)
        }
      }
    }
  }

  /**
   * The adapter prepares its INSERT OR REPLACE on this write connection, binds the layer and runs
   * it inside the transaction.
   */
  public override suspend fun upsert(layer: AnnotationLayerEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAnnotationLayerEntity.insert(_connection, layer)
  }

  public override fun observeAll(): Flow<List<AnnotationLayerEntity>> {
    val _sql: String = "SELECT * FROM annotation_layers ORDER BY sortOrder DESC, createdAt DESC"
    // createFlow watches the listed table and reruns this block after each write to it, emitting a
    // fresh full list each time.
    return createFlow(__db, false, arrayOf("annotation_layers")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are resolved once per query rather than once per row. A missing column throws
        // instead of reading the wrong position.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfVisible: Int = getColumnIndexOrThrow(_stmt, "visible")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfAorTag: Int = getColumnIndexOrThrow(_stmt, "aorTag")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfAlias: Int = getColumnIndexOrThrow(_stmt, "alias")
        val _columnIndexOfAuthorCallsign: Int = getColumnIndexOrThrow(_stmt, "authorCallsign")
        val _result: MutableList<AnnotationLayerEntity> = mutableListOf()
        // step returns false after the last row, so an empty table yields an empty list.
        while (_stmt.step()) {
          val _item: AnnotationLayerEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpVisible: Boolean
          val _tmp: Int
          // The value is read as Long and narrowed to Int. For example, a stored 2 still maps to
          // visible = true.
          _tmp = _stmt.getLong(_columnIndexOfVisible).toInt()
          _tmpVisible = _tmp != 0
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          // isNull is checked before getText so that a NULL column becomes Kotlin null.
          val _tmpAorTag: String?
          if (_stmt.isNull(_columnIndexOfAorTag)) {
            _tmpAorTag = null
          } else {
            _tmpAorTag = _stmt.getText(_columnIndexOfAorTag)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpAlias: String?
          if (_stmt.isNull(_columnIndexOfAlias)) {
            _tmpAlias = null
          } else {
            _tmpAlias = _stmt.getText(_columnIndexOfAlias)
          }
          val _tmpAuthorCallsign: String?
          if (_stmt.isNull(_columnIndexOfAuthorCallsign)) {
            _tmpAuthorCallsign = null
          } else {
            _tmpAuthorCallsign = _stmt.getText(_columnIndexOfAuthorCallsign)
          }
          // Arguments are positional, so their order must follow AnnotationLayerEntity's
          // constructor: id, name, visible, sortOrder, aorTag, createdAt, alias, authorCallsign.
          _item = AnnotationLayerEntity(_tmpId,_tmpName,_tmpVisible,_tmpSortOrder,_tmpAorTag,_tmpCreatedAt,_tmpAlias,_tmpAuthorCallsign)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even if a column lookup or read throws.
        _stmt.close()
      }
    }
  }

  /**
   * Read-only and outside a transaction. Only the first matching row is read, and no match gives
   * null.
   */
  public override suspend fun getById(id: String): AnnotationLayerEntity? {
    val _sql: String = "SELECT * FROM annotation_layers WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The single placeholder takes the id at index 1, since bind indexes start at 1.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfVisible: Int = getColumnIndexOrThrow(_stmt, "visible")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfAorTag: Int = getColumnIndexOrThrow(_stmt, "aorTag")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfAlias: Int = getColumnIndexOrThrow(_stmt, "alias")
        val _columnIndexOfAuthorCallsign: Int = getColumnIndexOrThrow(_stmt, "authorCallsign")
        val _result: AnnotationLayerEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpVisible: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfVisible).toInt()
          _tmpVisible = _tmp != 0
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpAorTag: String?
          if (_stmt.isNull(_columnIndexOfAorTag)) {
            _tmpAorTag = null
          } else {
            _tmpAorTag = _stmt.getText(_columnIndexOfAorTag)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpAlias: String?
          if (_stmt.isNull(_columnIndexOfAlias)) {
            _tmpAlias = null
          } else {
            _tmpAlias = _stmt.getText(_columnIndexOfAlias)
          }
          val _tmpAuthorCallsign: String?
          if (_stmt.isNull(_columnIndexOfAuthorCallsign)) {
            _tmpAuthorCallsign = null
          } else {
            _tmpAuthorCallsign = _stmt.getText(_columnIndexOfAuthorCallsign)
          }
          _result = AnnotationLayerEntity(_tmpId,_tmpName,_tmpVisible,_tmpSortOrder,_tmpAorTag,_tmpCreatedAt,_tmpAlias,_tmpAuthorCallsign)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * There is no ORDER BY here, so unlike observeAll the list comes back in whatever order SQLite
   * scans the rows.
   */
  public override suspend fun getAllOnce(): List<AnnotationLayerEntity> {
    val _sql: String = "SELECT * FROM annotation_layers"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfVisible: Int = getColumnIndexOrThrow(_stmt, "visible")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfAorTag: Int = getColumnIndexOrThrow(_stmt, "aorTag")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfAlias: Int = getColumnIndexOrThrow(_stmt, "alias")
        val _columnIndexOfAuthorCallsign: Int = getColumnIndexOrThrow(_stmt, "authorCallsign")
        val _result: MutableList<AnnotationLayerEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AnnotationLayerEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpVisible: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfVisible).toInt()
          _tmpVisible = _tmp != 0
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpAorTag: String?
          if (_stmt.isNull(_columnIndexOfAorTag)) {
            _tmpAorTag = null
          } else {
            _tmpAorTag = _stmt.getText(_columnIndexOfAorTag)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpAlias: String?
          if (_stmt.isNull(_columnIndexOfAlias)) {
            _tmpAlias = null
          } else {
            _tmpAlias = _stmt.getText(_columnIndexOfAlias)
          }
          val _tmpAuthorCallsign: String?
          if (_stmt.isNull(_columnIndexOfAuthorCallsign)) {
            _tmpAuthorCallsign = null
          } else {
            _tmpAuthorCallsign = _stmt.getText(_columnIndexOfAuthorCallsign)
          }
          _item = AnnotationLayerEntity(_tmpId,_tmpName,_tmpVisible,_tmpSortOrder,_tmpAorTag,_tmpCreatedAt,_tmpAlias,_tmpAuthorCallsign)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * An aggregate query always returns one row, so the 0 fallback below is reached only if step
   * finds none. An empty table yields -1 from COALESCE, not 0.
   */
  public override suspend fun maxSortOrder(): Int {
    val _sql: String = "SELECT COALESCE(MAX(sortOrder), -1) FROM annotation_layers"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // The single unnamed result column is read by position 0 rather than by name.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The placeholders bind in SQL order: visible first, then id. An unknown id updates no rows and
   * raises no error.
   */
  public override suspend fun setVisible(id: String, visible: Boolean): Unit {
    val _sql: String = "UPDATE annotation_layers SET visible = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: Int = if (visible) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        // step executes the UPDATE; its Boolean result is ignored because an UPDATE returns no
        // rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * name binds to index 1 and id to index 2. A missing id leaves the table unchanged.
   */
  public override suspend fun rename(id: String, name: String): Unit {
    val _sql: String = "UPDATE annotation_layers SET name = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, name)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * order is widened to Long for binding, then stored as the new sortOrder of the row with this
   * id.
   */
  public override suspend fun setSortOrder(id: String, order: Int): Unit {
    val _sql: String = "UPDATE annotation_layers SET sortOrder = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, order.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * All four values are written together, and a null argument binds SQL NULL. Passing null
   * therefore clears a stored tag, alias or callsign rather than keeping it.
   */
  public override suspend fun updateSyncMeta(
    id: String,
    name: String,
    aorTag: String?,
    alias: String?,
    authorCallsign: String?,
  ): Unit {
    val _sql: String = "UPDATE annotation_layers SET name = ?, aorTag = ?, alias = ?, authorCallsign = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, name)
        _argIndex = 2
        if (aorTag == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, aorTag)
        }
        _argIndex = 3
        if (alias == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, alias)
        }
        _argIndex = 4
        if (authorCallsign == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, authorCallsign)
        }
        // id takes the last placeholder, after the four SET values.
        _argIndex = 5
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * An unknown id deletes nothing. The annotations table declares ON DELETE CASCADE on layerId
   * toward this table's id.
   */
  public override suspend fun delete(id: String): Unit {
    val _sql: String = "DELETE FROM annotation_layers WHERE id = ?"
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
    /**
     * Returns an empty list because no type converter is needed: every column binds as text,
     * integer or null directly.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
