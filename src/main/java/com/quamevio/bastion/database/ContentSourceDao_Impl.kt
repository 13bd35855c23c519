/*
 * Implements ContentSourceDao over the content_sources table through Room's connection API. Every
 * method wraps its SQL in performSuspending on the shared RoomDatabase: upsert, touch and
 * deleteTree run writable inside a transaction, while forMd5, all and distinctTrees run read-only
 * without one. Each read prepares a statement, binds its arguments, resolves column positions by
 * name, steps through the rows building ContentSourceEntity objects and closes the statement in
 * finally. upsert instead goes through an insert adapter created once in init and reused on every
 * call.
 */
package com.quamevio.bastion.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

public class ContentSourceDao_Impl(
  __db: RoomDatabase,
) : ContentSourceDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every upsert; it supplies the INSERT OR REPLACE text and
   * binds one entity's five fields in column order.
   */
  private val __insertAdapterOfContentSourceEntity: EntityInsertAdapter<ContentSourceEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfContentSourceEntity = object : EntityInsertAdapter<ContentSourceEntity>()
        {
      // OR REPLACE turns an insert whose md5 and sourceUri already exist into a replacement of
      // that row, so upsert also refreshes treeUri, label and lastSeenAt.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `content_sources` (`md5`,`sourceUri`,`treeUri`,`label`,`lastSeenAt`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ContentSourceEntity) {
        statement.bindText(1, entity.md5)
        statement.bindText(2, entity.sourceUri)
        statement.bindText(3, entity.treeUri)
        statement.bindText(4, entity.label)
        // Placeholder numbers are 1-based and follow the column list in the query: lastSeenAt is
        // the fifth and only numeric value.
        statement.bindLong(5, entity.lastSeenAt)
      }
    }
  }

  /**
   * The flags false, true ask for a writable connection inside a transaction; the single entity is
   * written through the shared adapter.
   */
  public override suspend fun upsert(source: ContentSourceEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfContentSourceEntity.insert(_connection, source)
  }

  public override suspend fun forMd5(md5: String): List<ContentSourceEntity> {
    val _sql: String = "SELECT * FROM content_sources WHERE md5 = ?"
    // Read-only and without a transaction; the list is empty when no row has this md5 and may hold
    // several rows, one per sourceUri.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, md5)
        // Positions are resolved by name after prepare so mapping holds whatever column order
        // SELECT * yields; a missing column throws instead of reading the wrong field.
        val _columnIndexOfMd5: Int = getColumnIndexOrThrow(_stmt, "md5")
        val _columnIndexOfSourceUri: Int = getColumnIndexOrThrow(_stmt, "sourceUri")
        val _columnIndexOfTreeUri: Int = getColumnIndexOrThrow(_stmt, "treeUri")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfLastSeenAt: Int = getColumnIndexOrThrow(_stmt, "lastSeenAt")
        val _result: MutableList<ContentSourceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ContentSourceEntity
          val _tmpMd5: String
          _tmpMd5 = _stmt.getText(_columnIndexOfMd5)
          val _tmpSourceUri: String
          _tmpSourceUri = _stmt.getText(_columnIndexOfSourceUri)
          val _tmpTreeUri: String
          _tmpTreeUri = _stmt.getText(_columnIndexOfTreeUri)
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpLastSeenAt: Long
          _tmpLastSeenAt = _stmt.getLong(_columnIndexOfLastSeenAt)
          _item = ContentSourceEntity(md5 = _tmpMd5, sourceUri = _tmpSourceUri, treeUri =
              _tmpTreeUri, label = _tmpLabel, lastSeenAt = _tmpLastSeenAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Loads every row into one in-memory list with no paging and no ORDER BY, so row order is
   * whatever SQLite returns.
   */
  public override suspend fun all(): List<ContentSourceEntity> {
    val _sql: String = "SELECT * FROM content_sources"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfMd5: Int = getColumnIndexOrThrow(_stmt, "md5")
        val _columnIndexOfSourceUri: Int = getColumnIndexOrThrow(_stmt, "sourceUri")
        val _columnIndexOfTreeUri: Int = getColumnIndexOrThrow(_stmt, "treeUri")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfLastSeenAt: Int = getColumnIndexOrThrow(_stmt, "lastSeenAt")
        val _result: MutableList<ContentSourceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ContentSourceEntity
          val _tmpMd5: String
          _tmpMd5 = _stmt.getText(_columnIndexOfMd5)
          val _tmpSourceUri: String
          _tmpSourceUri = _stmt.getText(_columnIndexOfSourceUri)
          val _tmpTreeUri: String
          _tmpTreeUri = _stmt.getText(_columnIndexOfTreeUri)
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpLastSeenAt: Long
          _tmpLastSeenAt = _stmt.getLong(_columnIndexOfLastSeenAt)
          _item = ContentSourceEntity(md5 = _tmpMd5, sourceUri = _tmpSourceUri, treeUri =
              _tmpTreeUri, label = _tmpLabel, lastSeenAt = _tmpLastSeenAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun distinctTrees(): List<ContentSourceEntity> {
    // Each treeUri yields one row whose md5, sourceUri, label and lastSeenAt come from some row of
    // that group chosen by SQLite; the list is then sorted by that label.
    val _sql: String = "SELECT * FROM content_sources GROUP BY treeUri ORDER BY label"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfMd5: Int = getColumnIndexOrThrow(_stmt, "md5")
        val _columnIndexOfSourceUri: Int = getColumnIndexOrThrow(_stmt, "sourceUri")
        val _columnIndexOfTreeUri: Int = getColumnIndexOrThrow(_stmt, "treeUri")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfLastSeenAt: Int = getColumnIndexOrThrow(_stmt, "lastSeenAt")
        val _result: MutableList<ContentSourceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ContentSourceEntity
          val _tmpMd5: String
          _tmpMd5 = _stmt.getText(_columnIndexOfMd5)
          val _tmpSourceUri: String
          _tmpSourceUri = _stmt.getText(_columnIndexOfSourceUri)
          val _tmpTreeUri: String
          _tmpTreeUri = _stmt.getText(_columnIndexOfTreeUri)
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpLastSeenAt: Long
          _tmpLastSeenAt = _stmt.getLong(_columnIndexOfLastSeenAt)
          _item = ContentSourceEntity(md5 = _tmpMd5, sourceUri = _tmpSourceUri, treeUri =
              _tmpTreeUri, label = _tmpLabel, lastSeenAt = _tmpLastSeenAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Updates only lastSeenAt; unlike upsert, when no row matches both md5 and sourceUri nothing
   * changes and no row is created.
   */
  public override suspend fun touch(
    md5: String,
    sourceUri: String,
    ts: Long,
  ): Unit {
    val _sql: String =
        "UPDATE content_sources SET lastSeenAt = ? WHERE md5 = ? AND sourceUri = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Arguments bind in the order of the ? marks: ts first, then md5, then sourceUri; swapping
        // them would match on the wrong values.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ts)
        _argIndex = 2
        _stmt.bindText(_argIndex, md5)
        _argIndex = 3
        _stmt.bindText(_argIndex, sourceUri)
        // For an UPDATE a single step() executes the statement; its return value is ignored
        // because no rows come back.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row whose treeUri equals the argument in one writable transaction; a treeUri
   * with no rows deletes nothing.
   */
  public override suspend fun deleteTree(treeUri: String): Unit {
    val _sql: String = "DELETE FROM content_sources WHERE treeUri = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, treeUri)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Every column here is text or integer, so no type converters are listed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
