/*
 * Stores and queries `module_links` rows, each tying a module's record to a target named by kind
 * and hostId. It also checks which document md5s and waypoint ids exist in the `documents` and
 * `waypoints` tables. Link reads go through `__queryLinks`, deletes go through `__execute`, which
 * reports changed rows, and IN-list lookups build SQL with `__inList` before binding list items in
 * order. `replace` runs the interface's default body inside one transaction.
 */
package com.quamevio.bastion.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName", "RedundantVisibilityModifier")
public class ModuleLinkDao_Impl(
  __db: RoomDatabase,
) : ModuleLinkDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfModuleLinkEntity: EntityInsertAdapter<ModuleLinkEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfModuleLinkEntity = ModuleLinkInsertAdapter()
  }

  /**
   * Sorted by kind, then hostId.
   */
  public override suspend fun allFor(moduleId: String): List<ModuleLinkEntity> =
      __queryLinks("SELECT * FROM module_links WHERE moduleId = ? ORDER BY kind, hostId", moduleId)

  /**
   * No ORDER BY, so the row order is not fixed.
   */
  public override suspend fun linksFor(moduleId: String, recordId: String): List<ModuleLinkEntity> =
      __queryLinks("SELECT * FROM module_links WHERE moduleId = ? AND recordId = ?", moduleId, recordId)

  /**
   * The whole list is inserted in one transaction, so if any row fails, none of this call's rows
   * are kept.
   */
  public override suspend fun insertAll(links: List<ModuleLinkEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfModuleLinkEntity.insert(_connection, links)
  }

  /**
   * Discards the changed-row count that `__execute` returns.
   */
  public override suspend fun deleteFor(moduleId: String, recordId: String) {
    __execute("DELETE FROM module_links WHERE moduleId = ? AND recordId = ?", moduleId, recordId)
  }

  /**
   * Whatever DAO calls the interface's default `replace` makes are wrapped in a single
   * transaction, so an exception inside it rolls all of them back together.
   */
  public override suspend fun replace(
    moduleId: String,
    recordId: String,
    links: List<ModuleLinkEntity>,
  ): Unit = performInTransactionSuspending(__db) {
    // `super@ModuleLinkDao_Impl` calls the interface's default body rather than this override,
    // which would otherwise recurse forever.
    super@ModuleLinkDao_Impl.replace(moduleId, recordId, links)
  }

  /**
   * Returns how many links were deleted, which is 0 when the module had none.
   */
  public override suspend fun deleteAllFor(moduleId: String): Int =
      __execute("DELETE FROM module_links WHERE moduleId = ?", moduleId)

  public override suspend fun linksTo(kind: String, hostId: String): List<ModuleLinkEntity> =
      __queryLinks("SELECT * FROM module_links WHERE kind = ? AND hostId = ?", kind, hostId)

  public override suspend fun deleteTo(kind: String, hostId: String): Int =
      __execute("DELETE FROM module_links WHERE kind = ? AND hostId = ?", kind, hostId)

  /**
   * Returns every link across all modules, sorted like `allFor`.
   */
  public override suspend fun all(): List<ModuleLinkEntity> = __queryLinks("SELECT * FROM module_links ORDER BY kind, hostId")

  /**
   * Returns the subset of `md5s` present in `documents`. For ["a","b"], the SQL becomes `... IN
   * (?,?)` with "a" and "b" bound to positions 1 and 2. An empty list gives `IN ()`, which SQLite
   * treats as false, so the result is empty.
   */
  public override suspend fun documentsOnDevice(md5s: List<String>): List<String> =
      __queryStrings(__inList("SELECT md5 FROM documents WHERE md5 IN (", md5s.size, ")"), md5s)

  /**
   * Same pattern as `documentsOnDevice`, returning the given ids that exist in `waypoints`.
   */
  public override suspend fun waypointsOnDevice(ids: List<String>): List<String> =
      __queryStrings(__inList("SELECT id FROM waypoints WHERE id IN (", ids.size, ")"), ids)

  public override suspend fun documentRows(md5s: List<String>): List<DocumentRow> {
    // One placeholder per md5, and rows are ordered by document title.
    val _sql: String = __inList("SELECT d.id, d.md5 FROM documents d WHERE d.md5 IN (", md5s.size, ") ORDER BY d.title")
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite parameters are 1-based, hence `_index + 1`.
        md5s.forEachIndexed { _index, _item -> _stmt.bindText(_index + 1, _item) }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMd5: Int = getColumnIndexOrThrow(_stmt, "md5")
        val _result: MutableList<DocumentRow> = mutableListOf()
        while (_stmt.step()) {
          _result.add(DocumentRow(_stmt.getText(_columnIndexOfId), _stmt.getText(_columnIndexOfMd5)))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Produces head, then n comma-separated `?`, then tail; for n = 3 that is `head?,?,?tail`.
   */
  private fun __inList(_head: String, _inputSize: Int, _tail: String): String {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append(_head)
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(_tail)
    return _stringBuilder.toString()
  }

  // Returns the number of rows the statement changed.
  private suspend fun __execute(_sql: String, vararg _args: String): Int = performSuspending(__db, false, true) { _connection ->
    _connection.prepare(_sql).use { _stmt ->
      _args.forEachIndexed { _index, _arg -> _stmt.bindText(_index + 1, _arg) }
      // `step` runs the DELETE; a write statement produces no rows to read.
      _stmt.step()
    }
    // The count covers the statement just run on this connection, so it must be read in the same
    // block before any other write.
    getTotalChangedRows(_connection)
  }

  /**
   * Only column 0 is read, so the SQL must select the wanted text column first.
   */
  private suspend fun __queryStrings(_sql: String, _args: List<String>): List<String> = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _args.forEachIndexed { _index, _arg -> _stmt.bindText(_index + 1, _arg) }
      val _result: MutableList<String> = mutableListOf()
      while (_stmt.step()) {
        _result.add(_stmt.getText(0))
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Each vararg is bound in order from parameter 1. Columns are located by name, so only their
   * presence matters, not their position in `SELECT *`.
   */
  private suspend fun __queryLinks(_sql: String, vararg _args: String): List<ModuleLinkEntity> = performSuspending(__db, true, false) { _connection: SQLiteConnection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _args.forEachIndexed { _index, _arg -> _stmt.bindText(_index + 1, _arg) }
      val _columnIndexOfModuleId: Int = getColumnIndexOrThrow(_stmt, "moduleId")
      val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
      val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
      val _columnIndexOfHostId: Int = getColumnIndexOrThrow(_stmt, "hostId")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _result: MutableList<ModuleLinkEntity> = mutableListOf()
      while (_stmt.step()) {
        _result.add(ModuleLinkEntity(_stmt.getText(_columnIndexOfModuleId), _stmt.getText(_columnIndexOfRecordId), _stmt.getText(_columnIndexOfKind), _stmt.getText(_columnIndexOfHostId), _stmt.getLong(_columnIndexOfCreatedAt)))
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * All link columns are String or Long, so no type converters are needed.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
